/*
 * Builds a server enchantment from untyped arguments and adds it to the server's enchantment
 * registry under the lowercased name. register casts the rarity, the category and each slot to the
 * server types. A value of the wrong type fails with ClassCastException before anything is
 * registered.
 */
package com.welvinia.tokenenchant.enchant.registry;

import net.minecraft.server.v1_14_R1.Enchantment;
import net.minecraft.server.v1_14_R1.EnchantmentSlotType;
import net.minecraft.server.v1_14_R1.EnumItemSlot;
import net.minecraft.server.v1_14_R1.IRegistry;
import net.minecraft.server.v1_14_R1.MinecraftKey;

@SuppressWarnings("unchecked")
public class RegisteredEnchantment extends Enchantment {

    public static Enchantment register(String name, int id,
            Object rarity, Object category, Object[] slots) {

        MinecraftKey mid = new MinecraftKey(name.toLowerCase());

        Rarity r = (Rarity) rarity;
        // Copying element by element means the caller's array only has to hold slot values; its
        // runtime type does not have to be EnumItemSlot[].
        EnumItemSlot[] s = new EnumItemSlot[slots.length];
        for (int i = 0; i < s.length; i++) {
            s[i] = (EnumItemSlot) slots[i];
        }

        RegisteredEnchantment ench = new RegisteredEnchantment(name, mid, r,
                (EnchantmentSlotType) category, s);
        // The registry id is the lowercased name, so "Sharp" and "sharp" map to the same id.
        IRegistry.a(IRegistry.ENCHANTMENT, name.toLowerCase(), ench);
        return ench;
    }

    public RegisteredEnchantment(String name, MinecraftKey key, Rarity rarity,
            EnchantmentSlotType category, EnumItemSlot[] enumitemslot) {
        super(rarity, category, enumitemslot);
    }

    private static int guard = 0;

    public static void setGuard(int guard) {
        RegisteredEnchantment.guard = guard;
    }

    public static int getGuard() {
        return guard;
    }

    /**
     * Returns 27 while guard is 0, and 0 for any other value.
     */
    public static int checkGuard() {

        int guard = getGuard();

        if (guard == 0) {
            return 27;
        }
        return 0;
    }

    static {
        // guard is still 0 when the class loads, so checkGuard returns 27 and setGuard is not
        // called here.
        if (checkGuard() == 0) {
            RegisteredEnchantment.setGuard(75);
        }
    }
}
