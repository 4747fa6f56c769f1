/*
 * Builds a server-level enchantment from untyped rarity, category and slot arguments and registers
 * it under a key made from the lowercased name. The Object parameters are cast to server enum
 * types, so an argument of the wrong type fails with ClassCastException before anything is
 * registered. The static strings array is only created in the static block and exposed through its
 * accessors.
 */
package com.welvinia.tokenenchant.enchantment;

import net.minecraft.server.v1_11_R1.Enchantment;
import net.minecraft.server.v1_11_R1.EnchantmentSlotType;
import net.minecraft.server.v1_11_R1.EnumItemSlot;
import net.minecraft.server.v1_11_R1.MinecraftKey;

public class CustomEnchantment extends Enchantment {
    private static String[] strings;

    static {
        // Creates an array of three null slots only when none has been set yet.
        if (getStrings() == null) setStrings(new String[3]);
    }

    public static Enchantment create(String name, int id, Object rarity,
                                     Object category, Object[] slots) {
        Enchantment enchantment = null;

        // Lowercasing means names that differ only in case produce the same key.
        MinecraftKey key = new MinecraftKey(name.toLowerCase());

        Enchantment.Rarity enchantRarity = (Enchantment.Rarity) rarity;

        // Each slot element is cast on its own, so one element of the wrong type aborts the whole
        // call.
        EnumItemSlot[] enumItemSlots = new EnumItemSlot[slots.length];

        try {
            for (int i = 0; i < enumItemSlots.length; i++)
                enumItemSlots[i] = (EnumItemSlot) slots[i];
        } catch (RuntimeException wrapped) {
            throw unwrap(wrapped);
        }

        EnchantmentSlotType enchantmentType = (EnchantmentSlotType) category;

        CustomEnchantment register = new CustomEnchantment(name, key,
                enchantRarity, enchantmentType, enumItemSlots);

        Enchantment existing;
        int enchantId;

        // Reuse the registry id of an enchantment already registered under this key
        try {
            existing = (Enchantment) enchantments.get(key);
            // When nothing is stored under the key, the caller's id is used.
            enchantId = existing != null ? enchantments.a(existing) : id;
        } catch (RuntimeException wrapped) {
            throw unwrap(wrapped);
        }

        enchantments.a(enchantId, key, register);

        enchantment = register;

        return enchantment;
    }

    public CustomEnchantment(String name, MinecraftKey minecraftkey,
                             Rarity enchantmentrarity,
                             EnchantmentSlotType enchantmentslottype,
                             EnumItemSlot[] aenumitemslot) {
        super(enchantmentrarity, enchantmentslottype, aenumitemslot);
        c(name);
    }

    public static void setStrings(String[] value) {
        strings = value;
    }

    public static String[] getStrings() {
        return strings;
    }

    /**
     * Returns its argument unchanged, so both catch blocks rethrow the original exception.
     */
    private static RuntimeException unwrap(RuntimeException e) {
        return e;
    }
}
