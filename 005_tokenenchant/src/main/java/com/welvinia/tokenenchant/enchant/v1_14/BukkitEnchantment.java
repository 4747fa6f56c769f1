/*
 * Wraps a 1.14 server enchantment in CraftBukkit's CraftEnchantment so the Bukkit API can handle
 * it, with getName overridden to report the name passed in. The static create first has
 * NmsEnchantment build and register the server-side enchantment, then wraps that result.
 */
package com.welvinia.tokenenchant.enchant.v1_14;

import org.bukkit.craftbukkit.v1_14_R1.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;

@SuppressWarnings("deprecation")
public class BukkitEnchantment extends CraftEnchantment {
    private String enchantName = null;

    public static Enchantment create(String name, int id, Object rarity, Object slotType, Object[] slots) {
        // The server-side object is already in the enchantment registry when this call returns, so
        // a failure after this line leaves it registered.
        net.minecraft.server.v1_14_R1.Enchantment minecraftEnchantment = NmsEnchantment.create(name, id, rarity, slotType, slots);
        return (Enchantment) new BukkitEnchantment(name, minecraftEnchantment);
    }

    public BukkitEnchantment(String enchantName, net.minecraft.server.v1_14_R1.Enchantment minecraftEnchantment) {
        super(minecraftEnchantment);
        this.enchantName = enchantName;
    }

    @Override
    public String getName() {
        return enchantName;
    }

}
