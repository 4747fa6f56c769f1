/*
 * Creates a new server-side enchantment through RegisteredEnchantment and wraps it as a Bukkit
 * enchantment. getName returns the name passed in, with its original case, not a value read from
 * the server object.
 */
package com.welvinia.tokenenchant.enchant.registry;

import org.bukkit.craftbukkit.v1_14_R1.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;

public class CraftCustomEnchantment extends CraftEnchantment {

    public static Enchantment register(String name, int id,
            Object rarity, Object category, Object[] slots) {

        // first do registration
        net.minecraft.server.v1_14_R1.Enchantment enchantment = RegisteredEnchantment.register(name, id,
                rarity, category, slots);

        // then wrap it as a Bukkit enchantment
        return new CraftCustomEnchantment(name, enchantment);
    }

    /**
     * Held here because the server enchantment is registered only under the lowercased name, while
     * this keeps the caller's spelling for getName.
     */
    private final String enchantName;

    public CraftCustomEnchantment(String name,
            net.minecraft.server.v1_14_R1.Enchantment nmsEnch) {
        super(nmsEnch);
        enchantName = name;
    }

    @Override
    public String getName() {
        return enchantName;
    }
}
