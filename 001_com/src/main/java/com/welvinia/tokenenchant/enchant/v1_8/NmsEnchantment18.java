/*
 * Creates a 1.8 server enchantment from untyped arguments, reusing the id of any enchantment
 * already found under the upper-cased name. A static String array with accessors is also held.
 */
package com.welvinia.tokenenchant.enchant.v1_8;

import net.minecraft.server.v1_8_R3.Enchantment;
import net.minecraft.server.v1_8_R3.EnchantmentSlotType;
import net.minecraft.server.v1_8_R3.MinecraftKey;

public class NmsEnchantment18 extends Enchantment {

    public static Enchantment createEnchantment(final String name, final int id, final Object rarity,
        final Object slotType, final Object[] units) {
        MinecraftKey minecraftKey = null;
        minecraftKey = new MinecraftKey(name.toLowerCase());
        // Unboxing cast; rarity must be an Integer here, unlike the 1.14 path.
        final int nmsRarity = (Integer) rarity;
        final Enchantment checkEnchant = Enchantment.getByName(name.toUpperCase());
        // Example: asked for id 100 while an enchantment found under the upper-cased name has id
        // 20, the new one gets id 20; if none is found, 100 is kept.
        final int nmsId = checkEnchant != null ? checkEnchant.id : id;
        return new NmsEnchantment18(nmsId, name, minecraftKey, nmsRarity,
                                    (EnchantmentSlotType) slotType);
    }

    public NmsEnchantment18(final int id, final String name, final MinecraftKey minecraftKey,
        final int rarity, final EnchantmentSlotType slotType) {
        super(id, minecraftKey, rarity, slotType);
        c(name);
    }

    private static String[] pool = null;

    static {
        // pool is still null here, so this branch is not taken and pool stays null until setPool
        // is called.
        if (getPool() != null) {
            setPool(new String[3]);
        }
    }

    public static void setPool(final String[] pool) {
        NmsEnchantment18.pool = pool;
    }

    public static String[] getPool() {
        return NmsEnchantment18.pool;
    }

}
