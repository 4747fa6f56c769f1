/*
 * Wraps a 1.8 server enchantment built by LegacyEnchantment in a Bukkit CraftEnchantment. create
 * builds the enchantment first and then wraps it. getName is overridden so it returns the caller's
 * name exactly as passed, while the key uses the lowercased form.
 */
package com.welvinia.tokenenchant.compat.v18;

import org.bukkit.craftbukkit.v1_8_R3.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;

public class LegacyWrappedEnchantment extends CraftEnchantment {
    private String name;

    public static Enchantment create(String name, int id, Object raritiesArr, Object slotsArr, Object[] stringsArr) {
        net.minecraft.server.v1_8_R3.Enchantment enchantment = LegacyEnchantment.create(name, id, raritiesArr, slotsArr, stringsArr);
        return new LegacyWrappedEnchantment(name, enchantment);
    }

    public LegacyWrappedEnchantment(String name, net.minecraft.server.v1_8_R3.Enchantment enchantment) {
        super(enchantment);
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }
}
