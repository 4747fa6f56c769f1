/*
 * Builds a 1.14 server-side enchantment from untyped arguments and registers it in the server's
 * enchantment registry under the lowercased name. create casts the rarity, the slot type and each
 * slot element to their server types, so a wrongly typed argument throws ClassCastException before
 * anything is registered. BukkitEnchantment.create calls it and wraps the result. pendingName is
 * one static value shared by the whole class.
 */
package com.welvinia.tokenenchant.enchant.v1_14;

import net.minecraft.server.v1_14_R1.Enchantment;
import net.minecraft.server.v1_14_R1.EnchantmentSlotType;
import net.minecraft.server.v1_14_R1.EnumItemSlot;
import net.minecraft.server.v1_14_R1.IRegistry;
import net.minecraft.server.v1_14_R1.MinecraftKey;

@SuppressWarnings("deprecation")
public class NmsEnchantment extends net.minecraft.server.v1_14_R1.Enchantment {

    public static Enchantment create(String name, int id, Object rarity, Object slotType, Object[] slots) {
        MinecraftKey key = new MinecraftKey(name.toLowerCase());
        Rarity rarity2 = (net.minecraft.server.v1_14_R1.Enchantment.Rarity) rarity;
        // An Object[] cannot be cast to EnumItemSlot[] as a whole, so each element is cast and
        // copied into a typed array of the same length.
        EnumItemSlot[] slots2 = new EnumItemSlot[slots.length];
        for (int i = 0; i < slots2.length; i++) {
            EnumItemSlot slot = (EnumItemSlot) slots[i];
            slots2[i] = slot;
        }

        NmsEnchantment enchantment = new NmsEnchantment(
                name,
                key,
                rarity2,
                (EnchantmentSlotType) slotType,
                slots2);
        // The name is lowercased here as for the key, so "Frost" and "frost" register under the
        // same entry.
        IRegistry.a(IRegistry.ENCHANTMENT, name.toLowerCase(), enchantment);

        return (Enchantment) enchantment;
    }

    public NmsEnchantment(String enchantName, MinecraftKey key, Rarity rarity, EnchantmentSlotType slotType, EnumItemSlot[] slots) {
        super(rarity, slotType, slots);
    }

    private static String pendingName = null;

    public static void setPendingName(String pendingName) {
        NmsEnchantment.pendingName = pendingName;
    }

    public static String getPendingName() {
        return pendingName;
    }

    static {
        if (getPendingName() != null) {
            setPendingName("");
        }
    }

}
