/*
 * Builds a 1.15 server enchantment from loosely typed arguments and registers it under the
 * lowercased name; it also holds a static String array cache.
 */
package com.welvinia.tokenenchant.enchant.v115;

import net.minecraft.server.v1_15_R1.Enchantment;
import net.minecraft.server.v1_15_R1.EnchantmentSlotType;
import net.minecraft.server.v1_15_R1.EnumItemSlot;
import net.minecraft.server.v1_15_R1.IRegistry;
import net.minecraft.server.v1_15_R1.MinecraftKey;

public class NmsEnchantment115 extends Enchantment {

    public static Enchantment createAndRegister(String name, int id, Object rarity, Object slotType, Object[] slots) {
        MinecraftKey key = new MinecraftKey(name.toLowerCase());
        // The casts require the server's Rarity, EnchantmentSlotType and EnumItemSlot types; any
        // other object throws ClassCastException.
        Rarity rar = (Rarity) rarity;
        EnumItemSlot[] slotsArr = new EnumItemSlot[slots.length];
        for (int i = 0; i < slotsArr.length; i++) {
            slotsArr[i] = (EnumItemSlot) slots[i];
        }

        NmsEnchantment115 enchantment = new NmsEnchantment115(name, key, rar, ((EnchantmentSlotType) slotType), slotsArr);

        // Registration here goes through the static IRegistry.a helper with the lowercased name
        // string.
        IRegistry.a(IRegistry.ENCHANTMENT, name.toLowerCase(), enchantment);

        return enchantment;
    }

    @SuppressWarnings({"unused"})
    public NmsEnchantment115(String name, MinecraftKey key, Rarity rarity, EnchantmentSlotType slotType, EnumItemSlot[] slots) {
        super(rarity, slotType, slots);
    }

    public static void setCache(String[] cache) {
		NmsEnchantment115.cache = cache;
	}

	public static String[] getCache() {
		return cache;
	}

	private static String[] cache;
	static {
		// cache is still null when this block runs, so getCache returns a three-element array of
		// nulls until setCache replaces it.
		if(getCache()==null) {
			setCache(new String[3]);
		}
	}

}
