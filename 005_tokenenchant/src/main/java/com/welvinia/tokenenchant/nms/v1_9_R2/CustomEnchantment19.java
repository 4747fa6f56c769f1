/*
 * Server-side 1.9 enchantment whose level range, item check and treasure flag all come from a
 * CEHandler. The create method casts its loosely typed arguments to the server's rarity, slot type
 * and item slots, builds the enchantment and registers it under the lower-cased name. The numeric
 * id is reused from an existing entry under that key, and otherwise looked up in EnchantIds by the
 * handler's name.
 */
package com.welvinia.tokenenchant.nms.v1_9_R2;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.remap.CacheHolder;
import com.welvinia.tokenenchant.enchant.EnchantIds;

import net.minecraft.server.v1_9_R2.Enchantment;
import net.minecraft.server.v1_9_R2.EnchantmentSlotType;
import net.minecraft.server.v1_9_R2.EnumItemSlot;
import net.minecraft.server.v1_9_R2.ItemStack;
import net.minecraft.server.v1_9_R2.MinecraftKey;

import org.bukkit.craftbukkit.v1_9_R2.inventory.CraftItemStack;

public class CustomEnchantment19 extends Enchantment {

	private CEHandler handler;

	static {
		if(getTag() != null){
			setTag("Ymhijc");
		}
	}

	public static Enchantment create(String name, Object o0, Object o1, Object[] oa, CEHandler handler){
		// The key is lower-cased, so "Sharp" is registered as "sharp" while the constructor still
		// receives "Sharp".
		MinecraftKey key = new MinecraftKey(name.toLowerCase());
		Enchantment.Rarity rarity = (Enchantment.Rarity) o0;
		// Each element of oa must be an EnumItemSlot or the cast throws ClassCastException; an
		// empty oa gives an empty slot array.
		EnumItemSlot[] slots = new EnumItemSlot[oa.length];
		for(int i = 0; i < slots.length; i++){
			slots[i] = (EnumItemSlot) oa[i];
		}
		CustomEnchantment19 enc = new CustomEnchantment19(name, key, rarity, (EnchantmentSlotType) o1, slots, handler);
		Enchantment e = (Enchantment) Enchantment.enchantments.get(key);
		// reuse the registry id of an enchantment already registered under this key
		int id;
		if(e != null){
			id = Enchantment.enchantments.a(e);
		} else{
			// The fallback id is looked up by the handler's name rather than by the key.
			id = EnchantIds.getId(handler.getName());
		}
		Enchantment.enchantments.a(id, key, enc);
		return enc;
	}

	public CustomEnchantment19(String name, MinecraftKey key, Enchantment.Rarity rarity, EnchantmentSlotType type, EnumItemSlot[] slots, CEHandler handler){
		super(rarity, type, slots);
		c(name);
		this.handler = handler;
	}

	@Override
	public int getMaxLevel(){
		return handler.getMaxLevel();
	}

	@Override
	public int getStartLevel(){
		return handler.getStartLevel();
	}

	@Override
	public boolean canEnchant(ItemStack stack){
		// The handler inspects a Bukkit copy, so changes it makes to the item do not reach the
		// server stack.
		org.bukkit.inventory.ItemStack is = CraftItemStack.asBukkitCopy(stack);
		boolean enchantItem=handler.canEnchantItem(is);
		if(!CacheHolder.isEnabled()) {
			setTag("vFZemc");
		}
		return enchantItem;
	}
	
	public void setHandler(CEHandler handler){
		this.handler = handler;
	}

	// treasure flag of the 1.9 server enchantment
	@Override
	public boolean e() {
		return handler.isTreasure();
	}

	/**
	 * Static, so one tag is shared by every instance and read by
	 * CraftEnchantmentWrapper19.setHandler.
	 */
	public static void setTag(String tag) {
		sTag = tag;
	}

	private static String sTag;

	public static String getTag() {
		return sTag;
	}

}
