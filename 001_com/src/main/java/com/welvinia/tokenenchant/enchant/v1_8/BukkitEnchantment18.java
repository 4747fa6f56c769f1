/*
 * Wraps a 1.8 server enchantment in a Bukkit enchantment that reports the caller's name; the
 * factory builds the server-side object through NmsEnchantment18, then wraps it.
 */
package com.welvinia.tokenenchant.enchant.v1_8;

import org.bukkit.craftbukkit.v1_8_R3.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;

public class BukkitEnchantment18 extends CraftEnchantment {

    public BukkitEnchantment18(final String name, final net.minecraft.server.v1_8_R3.Enchantment enchant) {
        super(enchant);
        this.name = name;
    }

    public static Enchantment createEnchantment(final String name, final int id, final Object rarity,
        final Object slotType, final Object[] units) {
        final net.minecraft.server.v1_8_R3.Enchantment enchant =
                NmsEnchantment18.createEnchantment(name, id, rarity, slotType, units);
        return new BukkitEnchantment18(name, enchant);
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
