/*
 * Wraps the server enchantment made by EnchantmentRegistrar.create in a CraftBukkit enchantment,
 * and keeps the caller's name so that getName can report it.
 */
package com.welvinia.tokenenchant.enchant.registry;

import org.bukkit.craftbukkit.v1_16_R3.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;

public class NamedEnchantment extends CraftEnchantment {
    private String name;
    
    public static Enchantment create(
            String name,
            int maxLevel,
            Object rarity,
            Object target,
            Object[] activeSlots
            ) {
        net.minecraft.server.v1_16_R3.Enchantment enchantment =
                EnchantmentRegistrar.create(name, maxLevel, rarity, target, activeSlots);
        return new NamedEnchantment(name, enchantment);
    }
    
    public NamedEnchantment(
            String name,
            net.minecraft.server.v1_16_R3.Enchantment enchantment) {
        super(enchantment);
        this.name = name;
    }
    
    /**
     * Returns the name exactly as it was passed in, while the server entry used the lowercased
     * form. So create("Glow", ...) reports "Glow" here, but the entry passed to IRegistry.a was
     * "glow".
     */
    @Override
    public String getName() {
        return name;
    }

}
