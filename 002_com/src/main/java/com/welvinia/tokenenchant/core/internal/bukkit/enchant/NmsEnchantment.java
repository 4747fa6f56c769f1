/*
 * Builds a server enchantment from loosely typed arguments and registers it in the server's
 * enchantment registry under the lowercased name, for NamedEnchantment.create to wrap. It also
 * holds a static tag array that is given two slots when the class loads.
 */
package com.welvinia.tokenenchant.core.internal.bukkit.enchant;

import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;

import net.minecraft.server.v1_15_R1.Enchantment;
import net.minecraft.server.v1_15_R1.EnchantmentSlotType;
import net.minecraft.server.v1_15_R1.EnumItemSlot;
import net.minecraft.server.v1_15_R1.IRegistry;
import net.minecraft.server.v1_15_R1.MinecraftKey;

public class NmsEnchantment extends Enchantment {

    public NmsEnchantment(String name, MinecraftKey minecraftKey, Rarity rarity, EnchantmentSlotType enchantmentSlotType, EnumItemSlot[] slots) {
        super(rarity, enchantmentSlotType, slots);
    }

    /**
     * Rarity, slot type and each slot are cast from Object, so a wrong type fails with
     * ClassCastException before anything is registered. Slots are copied one by one into a typed
     * array of the same length, so three slots give three EnumItemSlot entries.
     */
    public static Enchantment createAndRegister(String name, int i, Object rarity, Object enchantmentSlotType, Object[] slots) {
        final MinecraftKey key = new MinecraftKey(name.toLowerCase());
        final Rarity rarity2 = (Rarity) rarity;
        final EnumItemSlot[] slots2 = new EnumItemSlot[slots.length];
        int index = 0;
        while( index < slots2.length ) {
            slots2[index] = (EnumItemSlot) slots[index]; index++;
        }
        final NmsEnchantment enchantment = new NmsEnchantment(name, key, rarity2, (EnchantmentSlotType) enchantmentSlotType, slots2);
        // The key uses the lowercased name, so "Sharp" and "sharp" map to the same registry entry.
        IRegistry.a(IRegistry.ENCHANTMENT, name.toLowerCase(), enchantment);
        return enchantment;
    }

    public static void setPool(NbtTag[] pool) {
        NmsEnchantment.pool = pool;
    }

    public static NbtTag[] getPool() {
        return pool;
    }

    private static NbtTag[] pool;

    static {
        if(getPool() == null) setPool(new NbtTag[2]);
    }
}
