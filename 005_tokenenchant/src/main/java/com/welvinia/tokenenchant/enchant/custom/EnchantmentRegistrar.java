/*
 * Builds an NMS enchantment from loosely typed arguments and places it in the inherited static
 * enchantments registry under a key made from the namespace. A static descriptions array is
 * exposed through a getter and setter.
 */
package com.welvinia.tokenenchant.enchant.custom;

import net.minecraft.server.v1_11_R1.Enchantment;
import net.minecraft.server.v1_11_R1.EnchantmentSlotType;
import net.minecraft.server.v1_11_R1.EnumItemSlot;
import net.minecraft.server.v1_11_R1.MinecraftKey;

/**
 * NMS enchantment that gets registered under a custom key.
 */
public class EnchantmentRegistrar extends Enchantment {

    private static String[] descriptions;

    static {
        if (getDescriptions() != null) {
            setDescriptions(new String[4]);
        }
    }

    /**
     * If the lowercased key is already registered, the passed id is dropped and the existing
     * entry's id is reused. For example, register("Lifesteal", 100, ...) when "lifesteal" already
     * sits at id 101 stores the new instance at 101 under that key. Otherwise it goes in at 100.
     */
    public static Enchantment register(String namespace, int id,
                                       Object enchantRarity,
                                       Object enchantSlotType,
                                       Object[] slots) {
        MinecraftKey nspKey = new MinecraftKey(namespace.toLowerCase());
        Rarity rarity = (Rarity) enchantRarity;
        // Each slot is cast one at a time because an Object[] cannot be cast directly to
        // EnumItemSlot[].
        EnumItemSlot[] itemSlots = new EnumItemSlot[slots.length];
        for (int i = 0; i < itemSlots.length; ++i) {
            itemSlots[i] = (EnumItemSlot) slots[i];
        }
        EnchantmentSlotType calculatedSlotType =
            (EnchantmentSlotType) enchantSlotType;
        EnchantmentRegistrar ec =
            new EnchantmentRegistrar(namespace, nspKey, rarity,
                calculatedSlotType, itemSlots);
        Enchantment preRegistered = (Enchantment) enchantments.get(nspKey);
        // Reuse the id of an enchantment already registered under this key
        id = preRegistered == null ? id :
            (enchantments.a(preRegistered));
        // Registration happens only after the id is settled, so the key and id always go in
        // together.
        enchantments.a(id, nspKey, ec);
        return ec;
    }

    public EnchantmentRegistrar(String id,
                                MinecraftKey nspKey, Rarity rarity,
                                EnchantmentSlotType enchantmentSlotType,
                                EnumItemSlot[] enumItemSlots) {
        super(rarity,
            enchantmentSlotType, enumItemSlots);
        c(id);
    }

    /**
     * The descriptions array is replaced by reference and is shared across every caller.
     */
    public static void setDescriptions(String[] descriptions) {
        EnchantmentRegistrar.descriptions = descriptions;
    }

    public static String[] getDescriptions() {
        return EnchantmentRegistrar.descriptions;
    }
}
