/*
 * Registers a custom enchantment through EnchantmentRegistrar and wraps the result as a Bukkit
 * Enchantment whose getName returns the namespace string given at registration.
 */
package com.welvinia.tokenenchant.enchant.custom;

import org.bukkit.craftbukkit.v1_11_R1.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;

/**
 * Bukkit wrapper around a custom NMS enchantment that reports its own name.
 */
public class CustomEnchantment extends CraftEnchantment {

    /**
     * The Object arguments are cast inside EnchantmentRegistrar, so they must be NMS Rarity,
     * EnchantmentSlotType and EnumItemSlot values, or a ClassCastException is thrown.
     */
    public static Enchantment register(String namespace, int id,
                                       Object enchantRarity,
                                       Object enchantSlotType,
                                       Object[] slots) {
        net.minecraft.server.v1_11_R1.Enchantment nsp =
            EnchantmentRegistrar.register(namespace, id, enchantRarity,
                enchantSlotType, slots);
        // The registry key is the lowercased namespace, but the name kept here is the namespace
        // exactly as passed, e.g. "Lifesteal" is keyed as "lifesteal" yet reports "Lifesteal".
        return new CustomEnchantment(namespace, nsp);

    }

    private String enchantName;

    public CustomEnchantment(String enchantName,
                             net.minecraft.server.v1_11_R1.Enchantment target) {
        super(target);
        this.enchantName = enchantName;
    }

    @Override
    public String getName() {
        return enchantName;
    }
}
