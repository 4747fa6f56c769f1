/*
 * Builds a 1.13 server enchantment from loosely typed arguments and adds it to the server's
 * enchantment registry, keyed by the lowercased name.
 */
package com.welvinia.tokenenchant.enchant.v113;

import net.minecraft.server.v1_13_R2.Enchantment;
import net.minecraft.server.v1_13_R2.EnchantmentSlotType;
import net.minecraft.server.v1_13_R2.EnumItemSlot;
import net.minecraft.server.v1_13_R2.IRegistry;
import net.minecraft.server.v1_13_R2.MinecraftKey;

@SuppressWarnings("StatementWithEmptyBody")
public class NmsEnchantment113 extends Enchantment {

	public static Enchantment createAndRegister(String name, int id, Object rarity, Object slotType, Object[] slots) {
		MinecraftKey key = new MinecraftKey(name.toLowerCase());
		// rarity, slotType and every element of slots must already be the server's Rarity,
		// EnchantmentSlotType and EnumItemSlot types, otherwise these casts throw
		// ClassCastException.
		Rarity rar = (Rarity) rarity;
		EnumItemSlot[] slotsArr = new EnumItemSlot[slots.length];
		for (int i = 0 ; i < slotsArr.length ; i++) {
			slotsArr[i] = (EnumItemSlot)slots[i];
		}
		
		NmsEnchantment113 enchantment = new NmsEnchantment113(name, key, rar, ((EnchantmentSlotType) slotType), slotsArr);
		
		// Registration happens before the return, so the caller receives an enchantment that is
		// already in the registry.
		IRegistry.ENCHANTMENT.a(key, enchantment);

		return enchantment;
	}

	@SuppressWarnings({"unused"})
	public NmsEnchantment113(String name, MinecraftKey key, Rarity rarity, EnchantmentSlotType slotType, EnumItemSlot[] slots) {
		super(rarity, slotType, slots);
	}

}
