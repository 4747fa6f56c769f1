/*
 * Builds a Bukkit view of a 1.12 server enchantment. create first registers the server-side object
 * through RegisteringEnchantV112 and then wraps it, so getName returns the supplied name instead
 * of the wrapped enchantment's name.
 */
package com.welvinia.tokenenchant.enchant.v112;

import org.bukkit.craftbukkit.v1_12_R1.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;

public class CraftNamedEnchantV112 extends CraftEnchantment {

    private String name;

    public static Enchantment create(String name, int id, Object rarity,
            Object itemTarget, Object[] slots) {
        net.minecraft.server.v1_12_R1.Enchantment nms = RegisteringEnchantV112
                .register(name, id, rarity, itemTarget, slots);
        return new CraftNamedEnchantV112(name, nms);
    }

    public CraftNamedEnchantV112(String name,
            net.minecraft.server.v1_12_R1.Enchantment handle) {
        super(handle);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

}
