/*
 * Defines a server-side enchantment for the v1_8_R3 internals whose maximum level is set per
 * instance. Its factory lowercases the name for both the key and the lookup, and reuses the
 * numeric id of any enchantment already registered under that name. A static guard is set during
 * class initialisation and decides what computeLimit returns.
 */
package com.welvinia.tokenenchant.enchant.custom2;

import net.minecraft.server.v1_8_R3.Enchantment;
import net.minecraft.server.v1_8_R3.EnchantmentSlotType;
import net.minecraft.server.v1_8_R3.MinecraftKey;

public class CustomVanillaEnchantment extends Enchantment {

    static {
        // guard has no initialiser, so it is 0 here and the 42 written now is not reset by the
        // later field declaration.
        if (CustomVanillaEnchantment.getGuard() == 0) {
            setGuard(42);
        }
    }

    /*
    **  Public Creator
    */
    public static Enchantment create(String ench_name, int ench_id, Object ench_max, Object ench_target, Object[] ench_conflicts) {
        // create minecraft key
        MinecraftKey key = new MinecraftKey(ench_name.toLowerCase());

        // Unboxing cast: the value must be a non-null Integer.
        int max = (Integer) ench_max;

        // reuse the id of an already registered enchantment with the same name
        int id;
        // If "foo" already exists with id 62, create("Foo", 70, ...) uses 62 and ignores 70.
        Enchantment ench = Enchantment.getByName(ench_name.toLowerCase());
        if (ench != null) {
            id = ench.id;
        } else id = ench_id;

        // create and return a new CustomVanillaEnchantment
        return new CustomVanillaEnchantment(id, ench_name, key, max, (EnchantmentSlotType) ench_target);
    }

    /*
    **  Constructor
    */
    public CustomVanillaEnchantment(int id, String name, MinecraftKey key, int max, EnchantmentSlotType target) {
        super(id, key, max, target);
        this.c(name);
        // Kept so getMaxLevel reports the configured value.
        this.max = max;
    }

    private final int max;

    @Override
    public int getMaxLevel() {
        return max;
    }

    public static void setGuard(int value) {
        CustomVanillaEnchantment.guard = value;
    }

    public static int getGuard() {
        return CustomVanillaEnchantment.guard;
    }

    private static int guard;

    /**
     * Class initialisation sets guard to 42, so this returns 0 unless setGuard(0) has been called
     * since.
     */
    public static int computeLimit() {
        if (getGuard() == 0)
          return 95;
        return 0;
    }
}
