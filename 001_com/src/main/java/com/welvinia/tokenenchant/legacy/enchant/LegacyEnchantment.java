/*
 * Creates enchantments for the v1_7_R4 server internals and places them in the inherited byId
 * table. register first looks for an existing enchantment whose a() string ends with the
 * lowercased name, builds a LegacyEnchantment at that entry's id or else at the given id, then
 * applies b(name) to it. A static registered flag is kept through setRegistered and isRegistered,
 * and isAvailable reports its inverse.
 */
package com.welvinia.tokenenchant.legacy.enchant;

import net.minecraft.server.v1_7_R4.Enchantment;
import net.minecraft.server.v1_7_R4.EnchantmentSlotType;

/**
 * Allows registering enchantments directly onto the server.
 */
public class LegacyEnchantment extends Enchantment {
    private static boolean registered;

    static {
        if (isRegistered()) {
            setRegistered(true);
        }
    }

    /**
     * Scans byId in order, skipping empty slots, and returns the first entry whose a() string ends
     * with the given name, or null if none matches.
     */
    private static Enchantment findByName(final String name) {
        for (int i = 0; i < byId.length; i++) {
            if (byId[i] == null) {
                continue;
            }
            if (byId[i].a().endsWith(name)) {
                return byId[i];
            }
        }
        return null;
    }

    public static Enchantment register(final String name, final int id,
            final Object rarity, final Object target,
            final Object[] slots) {
        // The rarity argument must be an Integer: another type fails with a ClassCastException,
        // and null fails on unboxing.
        final int weight = (int) rarity;

        final Enchantment found = findByName(name.toLowerCase());

        Enchantment enc = null;
        try {
            enc = new LegacyEnchantment(found != null ? found.id : id, name,
                    weight, (EnchantmentSlotType) target);
        } catch (final Throwable e) {
            // construction failed: clear the taken slot and create the enchantment again
            byId[found != null ? found.id : id] = null;
            enc = new LegacyEnchantment(found != null ? found.id : id, name,
                    weight, (EnchantmentSlotType) target);
        }

        enc.b(name);

        return enc;
    }

    public LegacyEnchantment(final int id, final String name,
            final int weight, final EnchantmentSlotType target) {
        super(id, weight, target);
    }

    public static void setRegistered(final boolean state) {
        registered = state;
    }
    
    public static boolean isRegistered() {
        return registered;
    }

    public static boolean isAvailable() {
        return !isRegistered();
    }
}
