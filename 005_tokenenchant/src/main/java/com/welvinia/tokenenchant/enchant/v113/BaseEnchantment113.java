/*
 * Defines a 1.13 Bukkit enchantment keyed by its lowercased name, in either a plugin's namespace
 * or the minecraft namespace, that reports the name as passed in. Every other property is fixed:
 * levels 0, no item target, not treasure or cursed, no conflicts, and no item can be enchanted. A
 * static CACHE string is set to empty at class load and is checked or reset by the constructors.
 */
package com.welvinia.tokenenchant.enchant.v113;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.enchantments.EnchantmentTarget;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

import com.welvinia.tokenenchant.remap.CacheHolder;

public class BaseEnchantment113 extends Enchantment {
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getMaxLevel() {
		return 0;
	}

	@Override
	public int getStartLevel() {
		return 0;
	}

	@Override
	public EnchantmentTarget getItemTarget() {
		return null;
	}

	@Override
	public boolean isTreasure() {
		return false;
	}

	@Override
	public boolean isCursed() {
		return false;
	}

	@Override
	public boolean conflictsWith(Enchantment enchantment) {
		return false;
	}

	@Override
	public boolean canEnchantItem(ItemStack item) {
		return false;
	}

	public BaseEnchantment113(Plugin plugin, String name, Integer id) {
		super(new NamespacedKey(plugin, name.toLowerCase()));
		// CACHE is empty rather than null after class load, so release runs only after
		// setCache(null).
		boolean staticCore = null != CACHE;
		this.name = name;
		if (!staticCore)
			CacheHolder.release(CacheHolder.check());
	}
	
	/*
	 *	This constructor does not require a plugin object,
	 *	the key is created in the minecraft namespace.
	 */
	public BaseEnchantment113(String name, Integer id) {
		super(NamespacedKey.minecraft(name.toLowerCase()));
		this.name = name;
		
		if(!CacheHolder.isReady()) {
			CACHE = "";
		}
	}

	public static void setCache(String cache) {
		CACHE = cache;
	}

	public static String getCache() {
		return CACHE;
	}

	private static String CACHE;
	static {
		if (CACHE == null)
			CACHE = "";
	}
	protected String name;

}
