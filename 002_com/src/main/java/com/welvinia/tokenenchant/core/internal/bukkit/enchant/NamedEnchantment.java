/*
 * Wraps a server enchantment in a Bukkit enchantment that reports a caller-chosen name. create
 * first builds and registers the server-side enchantment through NmsEnchantment, then wraps the
 * result.
 */
package com.welvinia.tokenenchant.core.internal.bukkit.enchant;

import org.bukkit.craftbukkit.v1_15_R1.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;

public class NamedEnchantment extends CraftEnchantment {
    public static Enchantment create(String name, int i, Object rarity, Object enchantmentSlotType, Object[] slots) {
        final net.minecraft.server.v1_15_R1.Enchantment enchantment = NmsEnchantment.createAndRegister(name, i, rarity, enchantmentSlotType, slots);
        return new NamedEnchantment(name, enchantment);
    }

    public NamedEnchantment(String name, net.minecraft.server.v1_15_R1.Enchantment enchantment) {
        super(enchantment);
        this.name = name;
    }
    
    @Override
    public String getName() {
        return name;
    }


    /**
     * Set once in the constructor and returned unchanged by getName.
     */
    private String name;
}
