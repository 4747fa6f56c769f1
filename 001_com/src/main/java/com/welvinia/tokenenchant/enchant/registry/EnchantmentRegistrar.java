/*
 * Builds a server-side enchantment from loosely typed arguments and passes it, with the lowercased
 * name, to IRegistry.a along with the ENCHANTMENT registry. NamedEnchantment.create calls this and
 * wraps the result for the Bukkit API.
 */
package com.welvinia.tokenenchant.enchant.registry;

import net.minecraft.server.v1_16_R3.Enchantment;
import net.minecraft.server.v1_16_R3.EnchantmentSlotType;
import net.minecraft.server.v1_16_R3.EnumItemSlot;
import net.minecraft.server.v1_16_R3.IRegistry;
import net.minecraft.server.v1_16_R3.MinecraftKey;

public class EnchantmentRegistrar extends net.minecraft.server.v1_16_R3.Enchantment {
    private static String name;
    
    static {
        if (getName() != null) {
            setName("");
        }
    }
    
    /**
     * Each Object argument is cast to its server type. A wrong type throws ClassCastException
     * before IRegistry.a is reached, and a null name fails at toLowerCase.
     */
    public static Enchantment create(
            String name,
            int maxLevel,
            Object rarity,
            Object target,
            Object[] activeSlots
    ) {
        final MinecraftKey key = new MinecraftKey(name.toLowerCase());
        final Rarity rarity0 = (Rarity) rarity;
        // The slots are copied one element at a time because an Object[] array cannot itself be
        // cast to EnumItemSlot[].
        final EnumItemSlot[] slots = new EnumItemSlot[activeSlots.length];
        for (int i =0; i < slots.length; i++) {
            slots[i] = (EnumItemSlot) activeSlots[i];
        }
        final EnchantmentRegistrar enchant0 = new EnchantmentRegistrar(
                name,
                key,
                rarity0,
                (EnchantmentSlotType) target,
                slots
            );
        IRegistry.a(IRegistry.ENCHANTMENT, name.toLowerCase(), enchant0);
        return enchant0;
    }

    public EnchantmentRegistrar(
            String nm,
            MinecraftKey key,
            Rarity rarity,
            EnchantmentSlotType target,
            EnumItemSlot[] activeSlots
        ) {
        // Only rarity, target and slots reach the superclass; the name and key arguments are not
        // stored on the instance.
        super(rarity, target, activeSlots);
    }
    
    public static void setName(String nm) { EnchantmentRegistrar.name = nm; }
    public static String getName() { return name; }
}
