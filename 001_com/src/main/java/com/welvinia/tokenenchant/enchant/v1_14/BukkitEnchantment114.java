/*
 * Wraps a 1.14 server enchantment in a Bukkit enchantment that reports the caller's name; the
 * factory builds and registers the server-side object through NmsEnchantment114, then wraps it.
 */
package com.welvinia.tokenenchant.enchant.v1_14;

import org.bukkit.craftbukkit.v1_14_R1.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;

public class BukkitEnchantment114 extends CraftEnchantment {

    public BukkitEnchantment114(final String name, final net.minecraft.server.v1_14_R1.Enchantment enchant) {
        super(enchant);
        this.name = name;
    }

    public static Enchantment createEnchantment(final String name, final int id, final Object rarity,
        final Object slotType, final Object[] units) {
        final net.minecraft.server.v1_14_R1.Enchantment enchant =
                NmsEnchantment114.createEnchantment(name, id, rarity, slotType, units);
        return new BukkitEnchantment114(name, enchant);
    }

    /**
     * Set in the constructor and returned by getName instead of the name CraftEnchantment would
     * give.
     */
    private String name;

    @Override
    public String getName() {
        return name;
    }
}
