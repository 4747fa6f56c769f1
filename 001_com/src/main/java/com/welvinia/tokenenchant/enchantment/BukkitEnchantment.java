/*
 * Wraps a server-side enchantment, built and registered by CustomEnchantment.create, in a Bukkit
 * enchantment that reports the name given at creation.
 */
package com.welvinia.tokenenchant.enchantment;

import org.bukkit.craftbukkit.v1_11_R1.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;

public class BukkitEnchantment extends CraftEnchantment {
    private String enchantName;

    public static Enchantment create(String name, int id, Object rarity,
            Object category, Object[] slots) {
        Enchantment rval = null;

        // The same name is passed both to the wrapper and to the server enchantment, so the two
        // share one name.
        rval = new BukkitEnchantment(name, CustomEnchantment.create(name, id, rarity, category, slots));

        return rval;
    }

    public BukkitEnchantment(String name, net.minecraft.server.v1_11_R1.Enchantment target) {
        super(target);
        enchantName = name;
    }

    @Override
    public String getName() {
        return enchantName;
    }
}
