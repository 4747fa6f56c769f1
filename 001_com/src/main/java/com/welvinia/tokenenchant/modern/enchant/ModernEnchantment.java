/*
 * Creates an enchantment for the v1_15_R1 server internals and adds it to the server's enchantment
 * registry under the lowercased name. register casts its loosely typed arguments to the server's
 * rarity, slot type and item-slot types, builds the enchantment and registers it in one call.
 */
package com.welvinia.tokenenchant.modern.enchant;

import net.minecraft.server.v1_15_R1.Enchantment;
import net.minecraft.server.v1_15_R1.EnchantmentSlotType;
import net.minecraft.server.v1_15_R1.EnumItemSlot;
import net.minecraft.server.v1_15_R1.IRegistry;
import net.minecraft.server.v1_15_R1.MinecraftKey;

/**
 * Allows registering enchantments directly onto the server.
 */
public class ModernEnchantment extends Enchantment {
    private static int[] guard;

    static {
        if (getGuard() != null) {
            setGuard(new int[3]);
        }
    }

    public static Enchantment register(final String name, final int id,
            final Object rarity, final Object slot,
            final Object[] target) {

        final MinecraftKey key = new MinecraftKey(name.toLowerCase());

        final Rarity rarityValue = (Rarity) rarity;

        // Each element of target is cast to EnumItemSlot, so an element of any other type fails
        // with a ClassCastException; an empty array gives an enchantment with no item slots.
        final EnumItemSlot[] slots = new EnumItemSlot[target.length];

        for (int i = 0; i < slots.length; i++) {
            slots[i] = (EnumItemSlot) target[i];
        }

        final ModernEnchantment enc = new ModernEnchantment(name, key,
                rarityValue, (EnchantmentSlotType) slot, slots);

        IRegistry.a(IRegistry.ENCHANTMENT, name.toLowerCase(), enc);

        return enc;
    }

    public ModernEnchantment(final String name,
            final MinecraftKey key,
            final Enchantment.Rarity rarity,
            final EnchantmentSlotType target,
            final EnumItemSlot[] targetSlots) {
        super(rarity, target, targetSlots);
    }

    public static void setGuard(int[] guard) {
        ModernEnchantment.guard = guard;
    }

    public static int[] getGuard() {
        return guard;
    }
}
