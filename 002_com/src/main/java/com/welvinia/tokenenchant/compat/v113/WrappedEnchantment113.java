/*
 * Wraps a newly registered 1.13 server enchantment in a Bukkit CraftEnchantment so it can be used
 * through the Bukkit API. create registers through RegisteredEnchantment113 and then wraps the
 * result. getName returns the name exactly as passed, not lowercased.
 */
package com.welvinia.tokenenchant.compat.v113;

import org.bukkit.craftbukkit.v1_13_R2.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;

public class WrappedEnchantment113 extends CraftEnchantment {
    private String name;

    public static Enchantment create(String name, int id, Object raritiesArr, Object slotsArr, Object[] stringsArr) {
        net.minecraft.server.v1_13_R2.Enchantment enchantment = RegisteredEnchantment113.create(name, id, raritiesArr, slotsArr, stringsArr);
        return new WrappedEnchantment113(name, enchantment);
    }

    public WrappedEnchantment113(String name, net.minecraft.server.v1_13_R2.Enchantment enchantment) {
        super(enchantment);
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }
}
