/*
 * Exposes a registered 1.16 server enchantment through Bukkit by wrapping it in CraftEnchantment.
 * create registers through RegisteredEnchantment116 first and then wraps the result. getName is
 * overridden so it returns the caller's name exactly as passed.
 */
package com.welvinia.tokenenchant.compat.v116;

import org.bukkit.craftbukkit.v1_16_R2.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;

public class WrappedEnchantment116 extends CraftEnchantment {
    private String name;

    public static Enchantment create(String name, int id, Object raritiesArr, Object slotsArr, Object[] stringsArr) {
        net.minecraft.server.v1_16_R2.Enchantment enchantment = RegisteredEnchantment116.create(name, id, raritiesArr, slotsArr, stringsArr);
        return new WrappedEnchantment116(name, enchantment);
    }

    public WrappedEnchantment116(String name, net.minecraft.server.v1_16_R2.Enchantment enchantment) {
        super(enchantment);
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }
}
