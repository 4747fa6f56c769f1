/*
 * Builds and registers an enchantment for the 1.16 server internals the same way as the 1.13
 * variant, and also holds a shared static int array. create casts the loosely typed arguments,
 * builds the enchantment and registers it under the lowercased name. The static block sets the
 * array to five zeros when the class loads, and the public getter and setter let other code read
 * or replace it.
 */
package com.welvinia.tokenenchant.compat.v116;

import net.minecraft.server.v1_16_R2.Enchantment;
import net.minecraft.server.v1_16_R2.EnchantmentSlotType;
import net.minecraft.server.v1_16_R2.EnumItemSlot;
import net.minecraft.server.v1_16_R2.IRegistry;
import net.minecraft.server.v1_16_R2.MinecraftKey;

public class RegisteredEnchantment116 extends Enchantment {
    private static int[] levels = null;

    static {
        if (getLevels() == null) {
            RegisteredEnchantment116.setLevels(new int[5]);
        }
    }

    public static Enchantment create(final String name, int id, final Object raritiesArr, final Object slotsArr, final Object[] stringsArr) {
        Enchantment enchantment = null;
        MinecraftKey minecraftKey = new MinecraftKey(name.toLowerCase());
        Rarity rarity = (Rarity) raritiesArr;

        EnumItemSlot[] enumItemSlots = new EnumItemSlot[stringsArr.length];
        for (int i = 0; i < enumItemSlots.length; i++)
            enumItemSlots[i] = (EnumItemSlot) stringsArr[i];

        enchantment = new RegisteredEnchantment116(name, minecraftKey, rarity,
                (EnchantmentSlotType) slotsArr, enumItemSlots);

        // add the enchantment to the server's enchantment registry
        IRegistry.a(IRegistry.ENCHANTMENT, name.toLowerCase(), enchantment);
        return enchantment;

    }

    public RegisteredEnchantment116(final String name, final MinecraftKey minecraftKey, final Rarity rarity, final EnchantmentSlotType enchantmentSlotType, final EnumItemSlot[] enumItemSlots) {
        super(rarity, enchantmentSlotType, enumItemSlots);

    }

    public static void setLevels(int[] levels) {
        RegisteredEnchantment116.levels = levels;
    }

    public static int[] getLevels() {
        return RegisteredEnchantment116.levels;
    }
}
