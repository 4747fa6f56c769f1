/*
 * Builds a server enchantment subclass and puts instances of it into the server enchantment
 * registry. The rarity, slot type and equipment slots arrive as plain objects and are cast to
 * their server types. Keys come from the lowercased id.
 */
package com.welvinia.tokenenchant.enchant.nms;

import net.minecraft.server.v1_10_R1.Enchantment;
import net.minecraft.server.v1_10_R1.EnchantmentSlotType;
import net.minecraft.server.v1_10_R1.EnumItemSlot;
import net.minecraft.server.v1_10_R1.MinecraftKey;

public class CustomEnchantment extends Enchantment {

	/**
	 * Set to an empty two-element array when the class loads, unless it was already set; no code
	 * here reads its contents.
	 */
	private static String[] names;

	static {
		if (getNames() == null) {
			setNames(new String[2]);
		}
	}

	public CustomEnchantment(String name, MinecraftKey key, Rarity rarity, EnchantmentSlotType slot, EnumItemSlot[] equipmentSlots) {
		super(rarity, slot, equipmentSlots);
		c(name);
	}

	public static void setNames(String[] names1) {
		names = names1;
	}

	public static String[] getNames() {
		return names;
	}

	public static Enchantment register(String id, int rid, Object rarityObj, Object slotTypeObj, Object[] enchantingSlots) {
		Object enchantment = null;

		MinecraftKey minecraftkey = new MinecraftKey(id.toLowerCase());
		Rarity rarity = (Rarity) rarityObj;

		EnumItemSlot[] enchantSlots = new EnumItemSlot[enchantingSlots.length];

		for (int i = 0; i < enchantSlots.length; i++) {
			// Each element must be an EnumItemSlot, or the cast throws ClassCastException.
			enchantSlots[i] = (EnumItemSlot) enchantingSlots[i];
		}

		CustomEnchantment customEnchantment = new CustomEnchantment(id, minecraftkey, rarity, (EnchantmentSlotType) slotTypeObj, enchantSlots);

		Enchantment enchant = (Enchantment) Enchantment.enchantments.get(minecraftkey);
		boolean isRegistered = enchant != null;
		// If the key already exists, the slot comes from the registry entry already stored there
		// and rid is ignored. Otherwise the given rid is used.
		int slot = (isRegistered) ? Enchantment.enchantments.a(enchant) : rid;

		Enchantment.enchantments.a(slot, minecraftkey, customEnchantment);

		return customEnchantment;
	}

}
