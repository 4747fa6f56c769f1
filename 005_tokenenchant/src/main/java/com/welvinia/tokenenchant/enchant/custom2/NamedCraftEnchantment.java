/*
 * Wraps the server enchantment built by CustomVanillaEnchantment.create in a Bukkit
 * CraftEnchantment. getName returns the name exactly as given, while the underlying key uses its
 * lowercase form.
 */
package com.welvinia.tokenenchant.enchant.custom2;

import org.bukkit.craftbukkit.v1_8_R3.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;

public class NamedCraftEnchantment extends CraftEnchantment {

    private String enchantName;

    /**
     * Forwards all arguments unchanged, so id reuse and the casts happen in
     * CustomVanillaEnchantment.create.
     */
    public static Enchantment create(String ench_name, int ench_id, Object ench_max, Object ench_target, Object[] ench_conflicts) {
        net.minecraft.server.v1_8_R3.Enchantment enchant = CustomVanillaEnchantment.create(ench_name, ench_id, ench_max, ench_target, ench_conflicts);
        return new NamedCraftEnchantment(ench_name, enchant);
    }

    public NamedCraftEnchantment(String enchant_name, net.minecraft.server.v1_8_R3.Enchantment enchant) {
        super(enchant);
        this.enchantName = enchant_name;
    }

    /**
     * Returns the caller's original casing, such as "Foo", even though the key holds "foo".
     */
    @Override
    public String getName() {
        return enchantName;
    }

}
