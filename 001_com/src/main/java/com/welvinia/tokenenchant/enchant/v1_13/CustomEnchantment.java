/*
 * Wraps the server enchantment that NmsEnchantment113 creates and registers in a CraftBukkit
 * enchantment, and makes getName return the name passed to create. Rarity, target and slots are
 * cast by NmsEnchantment113, so they must be the matching server types.
 */
package com.welvinia.tokenenchant.enchant.v1_13;

import org.bukkit.craftbukkit.v1_13_R2.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;

public class CustomEnchantment extends CraftEnchantment {
    private String name;

    public static Enchantment create(
            String name,
            int id,
            Object rarity,
            Object target,
            Object[] slots) {
        net.minecraft.server.v1_13_R2.Enchantment nms =
                NmsEnchantment113.create(name, id, rarity, target, slots);
        return new CustomEnchantment(name, nms);
    }

    public CustomEnchantment(
            String name,
            net.minecraft.server.v1_13_R2.Enchantment enchantment) {
        super(enchantment);
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }
}
