/*
 * Creates a 1.12 server-side enchantment and puts it in the enchantments registry under a key made
 * from its lowercased name, so "Lifesteal" becomes key "lifesteal".
 */
package com.welvinia.tokenenchant.enchant.v112;

import net.minecraft.server.v1_12_R1.Enchantment;
import net.minecraft.server.v1_12_R1.EnchantmentSlotType;
import net.minecraft.server.v1_12_R1.EnumItemSlot;
import net.minecraft.server.v1_12_R1.MinecraftKey;

public class RegisteringEnchantV112 extends Enchantment {

    public static Enchantment register(String name, int id, Object rarity,
            Object itemTarget, Object[] slots) {

        MinecraftKey key = null;
        Rarity r = null;
        EnumItemSlot[] equipmentSlots = null;

        key = new MinecraftKey(name.toLowerCase());
        // The untyped arguments are cast here, so an argument of the wrong type fails with
        // ClassCastException before anything is registered.
        r = (Rarity) rarity;

        // The slots are copied one element at a time because an array created as Object[] cannot
        // be cast to EnumItemSlot[].
        equipmentSlots = new EnumItemSlot[slots.length];

        for (int i = 0; i < equipmentSlots.length; i++) {
            equipmentSlots[i] = (EnumItemSlot) slots[i];
        }

        Enchantment rete = new RegisteringEnchantV112(name, key, r,
                (EnchantmentSlotType) itemTarget, equipmentSlots);

        Enchantment previous = (Enchantment) enchantments.get(key);
        // When the key is already taken, the id argument is replaced by the value enchantments.a
        // returns for the old entry.
        if (previous != null) {
            id = enchantments.a(previous);
        }

        // register under the key, reusing the id of an existing entry
        enchantments.a(id, key, rete);

        return rete;
    }

    public RegisteringEnchantV112(String name, MinecraftKey key, Rarity rarity,
            EnchantmentSlotType slotType, EnumItemSlot[] slots) {
        super(rarity, slotType, slots);
        c(name);
    }

}
