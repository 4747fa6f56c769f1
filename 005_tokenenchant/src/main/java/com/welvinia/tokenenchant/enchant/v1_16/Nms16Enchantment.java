/*
 * Builds a 1.16 server-side enchantment from untyped arguments and registers it in the server's
 * enchantment registry under the lowercased name. create casts the rarity, the slot type and each
 * slot element to their server types, so a wrongly typed argument throws ClassCastException before
 * anything is registered. Bukkit16Enchantment.create calls it and wraps the result. pendingName is
 * one static value shared by the whole class.
 */
package com.welvinia.tokenenchant.enchant.v1_16;

import net.minecraft.server.v1_16_R2.Enchantment;
import net.minecraft.server.v1_16_R2.EnchantmentSlotType;
import net.minecraft.server.v1_16_R2.EnumItemSlot;
import net.minecraft.server.v1_16_R2.IRegistry;
import net.minecraft.server.v1_16_R2.MinecraftKey;

@SuppressWarnings("deprecation")
public class Nms16Enchantment extends net.minecraft.server.v1_16_R2.Enchantment {

    public static Enchantment create(String name, int id, Object rarity, Object slotType, Object[] slots) {
        MinecraftKey key = new MinecraftKey(name.toLowerCase());
        Rarity rarity2 = (net.minecraft.server.v1_16_R2.Enchantment.Rarity) rarity;
        // An Object[] cannot be cast to EnumItemSlot[] as a whole, so each element is cast and
        // copied into a typed array of the same length.
        EnumItemSlot[] slots2 = new EnumItemSlot[slots.length];
        for (int i = 0; i < slots2.length; i++) {
            EnumItemSlot slot = (EnumItemSlot) slots[i];
            slots2[i] = slot;
        }

        Nms16Enchantment enchantment = new Nms16Enchantment(
                name,
                key,
                rarity2,
                (EnchantmentSlotType) slotType,
                slots2);
        // The explicit type argument binds the registry call to Enchantment. The lowercased name
        // makes "Frost" and "frost" register under the same entry.
        IRegistry.<Enchantment>a(IRegistry.ENCHANTMENT, name.toLowerCase(), enchantment);

        return (net.minecraft.server.v1_16_R2.Enchantment) enchantment;
    }

    public Nms16Enchantment(String enchantName, MinecraftKey key, Rarity rarity, EnchantmentSlotType slotType, EnumItemSlot[] slots) {
        super(rarity, slotType, slots);
    }

    private static String pendingName = null;

    public static void setPendingName(String pendingName) {
        Nms16Enchantment.pendingName = pendingName;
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
