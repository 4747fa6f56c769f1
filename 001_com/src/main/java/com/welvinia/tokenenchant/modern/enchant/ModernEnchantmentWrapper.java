/*
 * Registers an enchantment through ModernEnchantment.register and exposes it to Bukkit as a
 * CraftEnchantment whose getName returns the name passed in, not a name taken from the wrapped
 * enchantment.
 */
package com.welvinia.tokenenchant.modern.enchant;

import org.bukkit.craftbukkit.v1_15_R1.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;

/**
 * Bukkit-side wrapper for a registered enchantment that reports the given
 * name.
 */

public class ModernEnchantmentWrapper extends CraftEnchantment {
    private String name;

    /**
     * Each call registers a new enchantment, so calling this twice with one name registers twice.
     */
    public static Enchantment wrap(final String name, final int newID,
            final Object rarity, final Object slot,
            final Object[] target) {
        net.minecraft.server.v1_15_R1.Enchantment enc =
                ModernEnchantment.register(name, newID, rarity, slot, target);

        return new ModernEnchantmentWrapper(name, enc);
    }

    public ModernEnchantmentWrapper(final String name,
            final net.minecraft.server.v1_15_R1.Enchantment enchantment) {
        super(enchantment);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
