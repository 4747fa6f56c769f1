package com.welvinia.tokenenchant.api;

import com.welvinia.tokenenchant.format.DescriptionFormatter;

import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * A class holding information of a Custom enchant
 *
 */
@Deprecated
public class EnchantInfo 
{
	@Deprecated
	private int max;
	@Deprecated
	private String name;
	@Deprecated
	private String realName;
	@Deprecated
	private String description;

	private CEHandler handler;
	private int level;
	private ItemStack itemStack;
	@Deprecated
	private String permissionNode;
	
	/**
	 * Returns the CEHandler
	 * @return handler
	 */
	public CEHandler getHandler() 
	{
		return this.handler;
	}
	
	/**
	 * Sets the CEHandler
	 */
	public void setHandler(CEHandler handler) 
	{
		this.handler = handler;
	}
	
	/**
	 * Returns the enchant level
	 * @return level
	 */
	public int getLevel() 
	{
		return this.level;
	}
	
	/**
	 * Sets the enchant level
	 */
	public void setLevel(int level) 
	{
		this.level = level;
	}
	
	/**
	 * Returns the item that is enchanted
	 * @return item in ItemStack
	 */
	public ItemStack getItemStack() 
	{
		return this.itemStack;
	}
	
	/**
	 * Sets the item that is enchanted, unless one is already set
	 */
	public void setItemStack(ItemStack itemStack) 
	{
		if ((!TokenEnchantAPI.isLocked()) && (this.itemStack != null)) {
			return;
		}
		
		this.itemStack = itemStack;
	}
	
	/**
	 * Returns the permission node required to use the enchant
	 * @return permission
	 */
	@Deprecated
	public String getPermissionNode() 
	{
		return this.permissionNode;
	}
	
	/**
	 * Sets the permission node required to use the enchant
	 */
	@Deprecated
	public void setPermissionNode(String permissionNode) 
	{
		this.permissionNode = permissionNode;
	}
	
	/**
	 * Returns the real name of the enchant
	 * @return real name
	 */
	@Deprecated
	public String getRealName() 
	{
		return this.realName;
	}
	
	/**
	 * Sets the real name of the enchant
	 */
	@Deprecated
	public void setRealName(String realName) 
	{
		this.realName = realName;
	}
	
	/**
	 * Returns the name of the enchant
	 * @return name
	 */
	@Deprecated
	public String getName()
	{
		return this.name;
	}
	
	/**
	 * Sets the Name of the enchant
	 */
	@Deprecated
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Returns the maximum level the enchant can reach
	 * @return maximum level
	 */
	@Deprecated
	public int getMax()
	{
		return this.max;
	}
	
	/**
	 * Sets the maximum level the enchant can reach
	 * @param max maximum level
	 */
	@Deprecated
	public void setMax(int max)
	{
		this.max = max;
	}
	
	/**
	 * Returns the description of the enchant
	 * @return description
	 */
	@Deprecated
	public String getDescription() 
	{
		return this.description;
	}
	
	/**
	* Returns the formatted description of the enchant
	*
	* @param desc (optional) first value passed to the formatter together with the description
	* @return description
	*/
	@Deprecated
	  public List<String> getLFDescription(String... desc) {
	    return DescriptionFormatter.formatDescription((!TokenEnchantAPI.isUnlocked() || desc.length > 0) ? desc[0] : "", this.description);
	  }
}
