/*
 * Builds a server-side enchantment for the 1.13 server internals from loosely typed arguments and
 * registers it under a key made from the lowercased name. create casts each argument to its server
 * type, calls the constructor and then registers the result. The constructor passes only rarity,
 * slot type and item slots on to the server Enchantment.
 */
package com.welvinia.tokenenchant.compat.v113;

import net.minecraft.server.v1_13_R2.Enchantment;
import net.minecraft.server.v1_13_R2.EnchantmentSlotType;
import net.minecraft.server.v1_13_R2.EnumItemSlot;
import net.minecraft.server.v1_13_R2.IRegistry;
import net.minecraft.server.v1_13_R2.MinecraftKey;

public class RegisteredEnchantment113 extends Enchantment {

    public static Enchantment create(final String name, int id, final Object raritiesArr, final Object slotsArr, final Object[] stringsArr) {
        Enchantment enchantment = null;
        MinecraftKey minecraftKey = new MinecraftKey(name.toLowerCase());
        Rarity rarity = (Rarity) raritiesArr;

        // Each element of stringsArr must already be an EnumItemSlot, or the cast throws
        // ClassCastException; a null array fails on its length.
        EnumItemSlot[] enumItemSlots = new EnumItemSlot[stringsArr.length];
        for (int i = 0; i < enumItemSlots.length; i++)
            enumItemSlots[i] = (EnumItemSlot) stringsArr[i];

        enchantment = new RegisteredEnchantment113(name, minecraftKey, rarity,
                (EnchantmentSlotType) slotsArr, enumItemSlots);

        // add the enchantment to the server's enchantment registry
        IRegistry.ENCHANTMENT.a(minecraftKey, enchantment);
        return enchantment;

    }

    public RegisteredEnchantment113(final String name, final MinecraftKey minecraftKey, final Rarity rarity, final EnchantmentSlotType enchantmentSlotType, final EnumItemSlot[] enumItemSlots) {
        super(rarity, enchantmentSlotType, enumItemSlots);

    }
}
