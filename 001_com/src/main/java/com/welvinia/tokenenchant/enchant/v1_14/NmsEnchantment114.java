/*
 * Builds a 1.14 server enchantment from untyped arguments and registers it under its lower-cased
 * name. Rarity, slot type and each slot entry are cast to the server types before construction, so
 * a value of another type fails with ClassCastException. A static DebugLog array with accessors is
 * also kept here.
 */
package com.welvinia.tokenenchant.enchant.v1_14;

import com.welvinia.tokenenchant.logging.impl.console.DebugLog;

import net.minecraft.server.v1_14_R1.Enchantment;
import net.minecraft.server.v1_14_R1.EnchantmentSlotType;
import net.minecraft.server.v1_14_R1.EnumItemSlot;
import net.minecraft.server.v1_14_R1.IRegistry;
import net.minecraft.server.v1_14_R1.MinecraftKey;

public class NmsEnchantment114 extends Enchantment {

    public static Enchantment createEnchantment(final String name, final int id, final Object rarity,
        final Object slotType, final Object[] units) {
        MinecraftKey minecraftKey = null;
        minecraftKey = new MinecraftKey(name.toLowerCase());
        final Rarity nmsRarity = (Rarity) rarity;
        final EnumItemSlot[] slots = new EnumItemSlot[units.length];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = (EnumItemSlot) units[i];
        }
        final NmsEnchantment114 enchantment =
                new NmsEnchantment114(name, minecraftKey, nmsRarity, (EnchantmentSlotType) slotType, slots);
        // Registered under the lower-cased name, so "Foo" and "foo" both give the key "foo".
        IRegistry.a(IRegistry.ENCHANTMENT, name.toLowerCase(), enchantment);
        return enchantment;
    }

    public NmsEnchantment114(final String name, final MinecraftKey minecraftKey, final Rarity rarity,
        final EnchantmentSlotType slotType, final EnumItemSlot[] slots) {
        super(rarity, slotType, slots);
    }

    private static DebugLog[] entries = null;

    static {
        // entries is still null when this block runs, so the class starts with a one-element array
        // of null slots until setEntries replaces it.
        if (getEntries() == null) {
            setEntries(new DebugLog[1]);
        }
    }

    public static void setEntries(final DebugLog[] entries) {
        NmsEnchantment114.entries = entries;
    }

    public static DebugLog[] getEntries() {
        return NmsEnchantment114.entries;
    }
}
