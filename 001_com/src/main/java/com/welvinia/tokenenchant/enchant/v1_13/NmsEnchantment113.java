/*
 * Builds a server enchantment from untyped arguments and registers it in the enchantment registry
 * under the lowercased name. The slot array is cast element by element because an Object[] cannot
 * be cast to EnumItemSlot[] as a whole unless it was created as one.
 */
package com.welvinia.tokenenchant.enchant.v1_13;

import net.minecraft.server.v1_13_R2.Enchantment;
import net.minecraft.server.v1_13_R2.EnchantmentSlotType;
import net.minecraft.server.v1_13_R2.EnumItemSlot;
import net.minecraft.server.v1_13_R2.IRegistry;
import net.minecraft.server.v1_13_R2.MinecraftKey;

public class NmsEnchantment113 extends Enchantment {
    public static Enchantment create(
            String cname,
            int id,
            Object rarityO,
            Object type,
            Object[] slotO) {
        MinecraftKey key = new MinecraftKey(cname.toLowerCase());

        Rarity rarity = (Rarity) rarityO;
        EnumItemSlot[] slots = new EnumItemSlot[slotO.length];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = (EnumItemSlot) slotO[i];
        }

        NmsEnchantment113 ench =
                new NmsEnchantment113(cname, key, rarity, (EnchantmentSlotType) type, slots);

        // Registration happens here, before returning, so each call adds the enchantment under its
        // key.
        IRegistry.ENCHANTMENT.a(key, ench);
        return ench;
    }

    public NmsEnchantment113(
            String cname,
            MinecraftKey key,
            Rarity rarity,
            EnchantmentSlotType type,
            EnumItemSlot[] slots) {
        super(rarity, type, slots);
    }
}
