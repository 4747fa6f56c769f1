/*
 * Bridges a 1.15 server enchantment to Bukkit: create builds and registers it through
 * NmsEnchantment115, then wraps it in this CraftEnchantment subclass, whose getName returns the
 * name passed in.
 */
package com.welvinia.tokenenchant.enchant.v115;

import org.bukkit.craftbukkit.v1_15_R1.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;

public class BukkitEnchantmentWrapper115 extends CraftEnchantment {

    public static Enchantment create(String name, int id, Object rarity, Object slotType, Object[] slots) {
        net.minecraft.server.v1_15_R1.Enchantment nmsEnchant = NmsEnchantment115.createAndRegister(name, id, rarity, slotType, slots);
        return new BukkitEnchantmentWrapper115(name, nmsEnchant);
    }

    public BukkitEnchantmentWrapper115(String name, net.minecraft.server.v1_15_R1.Enchantment enchantment) {
        super(enchantment);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    private String name;

}
