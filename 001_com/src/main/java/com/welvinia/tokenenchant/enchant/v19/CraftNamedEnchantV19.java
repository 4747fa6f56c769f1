/*
 * Builds a Bukkit view of a 1.9 server enchantment. create registers the server-side object
 * through RegisteringEnchantV19 and then wraps it, so getName reports the supplied name.
 */
package com.welvinia.tokenenchant.enchant.v19;

import org.bukkit.craftbukkit.v1_9_R2.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;

public class CraftNamedEnchantV19 extends CraftEnchantment {

    private String name;

    public static Enchantment create(String name, int id, Object rarity,
            Object itemTarget, Object[] slots) {
        net.minecraft.server.v1_9_R2.Enchantment nms = RegisteringEnchantV19
                .register(name, id, rarity, itemTarget, slots);
        return new CraftNamedEnchantV19(name, nms);
    }

    public CraftNamedEnchantV19(String name,
            net.minecraft.server.v1_9_R2.Enchantment handle) {
        super(handle);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

}
