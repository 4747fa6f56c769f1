/*
 * Server-side 1.11 enchantment whose level range, item check and treasure flag all come from a
 * CEHandler. The create method casts its loosely typed arguments to the server's rarity, slot type
 * and item slots, builds the enchantment and registers it under the lower-cased name. The numeric
 * id is reused from whatever is already registered under that key, and otherwise looked up in
 * EnchantIds by the handler's name. The handler can be swapped later through setHandler.
 */
package com.welvinia.tokenenchant.nms.v1_11_R1;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.remap.CacheHolder;
import com.welvinia.tokenenchant.enchant.EnchantIds;

import net.minecraft.server.v1_11_R1.Enchantment;
import net.minecraft.server.v1_11_R1.EnchantmentSlotType;
import net.minecraft.server.v1_11_R1.EnumItemSlot;
import net.minecraft.server.v1_11_R1.ItemStack;
import net.minecraft.server.v1_11_R1.MinecraftKey;

import org.bukkit.craftbukkit.v1_11_R1.inventory.CraftItemStack;

public class CustomEnchantment111 extends Enchantment {

	private CEHandler handler;

	static {
		if(getSlotCache() != null){
			setSlotCache(new CacheHolder[4]);
		}
	}

	public static Enchantment create(String name, Object o0, Object o1, Object[] oa, CEHandler handler){
		// The key is the lower-cased name, so "Sharp" and "sharp" map to the same registry key
		// "sharp".
		MinecraftKey key = new MinecraftKey(name.toLowerCase());
		Enchantment.Rarity rarity = (Enchantment.Rarity) o0;
		// Each element of oa must be an EnumItemSlot or the cast throws ClassCastException; an
		// empty oa yields an empty slot array.
		EnumItemSlot[] slots = new EnumItemSlot[oa.length];
		for(int i = 0; i < slots.length; i++){
			slots[i] = (EnumItemSlot) oa[i];
		}
		CustomEnchantment111 enc = new CustomEnchantment111(name, key, rarity, (EnchantmentSlotType) o1, slots, handler);
		Enchantment e = (Enchantment) Enchantment.enchantments.get(key);
		// reuse the registry id of an enchantment already registered under this key
		int id;
		if(e != null){
			id = Enchantment.enchantments.a(e);
		} else{
			// The id comes from the handler's name, not from the lower-cased key, so two names
			// differing only in case can still get different ids here.
			id = EnchantIds.getId(handler.getName());
		}
		Enchantment.enchantments.a(id, key, enc);
		return enc;
	}

	public CustomEnchantment111(String name, MinecraftKey key, Enchantment.Rarity rarity, EnchantmentSlotType type, EnumItemSlot[] slots, CEHandler handler){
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
		// The handler sees a Bukkit copy of the server stack, so any change it makes to the item
		// does not reach the stack being checked.
		org.bukkit.inventory.ItemStack is = CraftItemStack.asBukkitCopy(stack);
		boolean enchantItem=handler.canEnchantItem(is);
		if(!CacheHolder.isEnabled()) {
			setSlotCache(new CacheHolder[5]);
		}
		return enchantItem;
	}
	
	public void setHandler(CEHandler handler){
		this.handler = handler;
	}

	@Override
	public boolean isTreasure() {
		return handler.isTreasure();
	}

	/**
	 * Static, so one array is shared by every CustomEnchantment111 and read by
	 * CraftEnchantmentWrapper111.setHandler.
	 */
	public static void setSlotCache(CacheHolder[] value) {
		sSlotCache = value;
	}

	private static CacheHolder[] sSlotCache;

	public static CacheHolder[] getSlotCache() {
		return sSlotCache;
	}

}
