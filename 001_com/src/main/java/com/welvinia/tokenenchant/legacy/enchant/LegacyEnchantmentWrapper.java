/*
 * Registers an enchantment through LegacyEnchantment.register and exposes it to Bukkit as a
 * CraftEnchantment whose getName returns the name passed in, not a name taken from the wrapped
 * enchantment.
 */
package com.welvinia.tokenenchant.legacy.enchant;

import org.bukkit.craftbukkit.v1_7_R4.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;

/**
 * Bukkit-side wrapper for a registered enchantment that reports the given
 * name.
 */

public class LegacyEnchantmentWrapper extends CraftEnchantment {
    private String name;

    /**
     * newID is used only when no existing enchantment matches the name.
     */
    public static Enchantment wrap(final String name, final int newID,
            final Object rarity, final Object target,
            final Object[] slots) {
        net.minecraft.server.v1_7_R4.Enchantment enc =
                LegacyEnchantment.register(name, newID, rarity, target, slots);

        return new LegacyEnchantmentWrapper(name, enc);
    }
    
    public LegacyEnchantmentWrapper(final String name,
            final net.minecraft.server.v1_7_R4.Enchantment enchantment) {
        super(enchantment);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
