/*
 * Follows the same registration path as the 1.12 variant, built against the 1.9 server classes.
 * The name is lowercased into a key, the untyped rarity, target and slots are cast, and the
 * enchantment goes into the enchantments registry, taking the id of any entry already under that
 * key. A separate static initialized flag is kept alongside.
 */
package com.welvinia.tokenenchant.enchant.v19;

import net.minecraft.server.v1_9_R2.Enchantment;
import net.minecraft.server.v1_9_R2.EnchantmentSlotType;
import net.minecraft.server.v1_9_R2.EnumItemSlot;
import net.minecraft.server.v1_9_R2.MinecraftKey;

public class RegisteringEnchantV19 extends Enchantment {

    /**
     * Starts false, and the static block sets it to true when the class loads, so needsInit
     * returns false afterwards unless setInitialized(false) is called.
     */
    private static boolean initialized;

    static {
        if (needsInit()) {
            setInitialized(true);
        }
    }

    public static Enchantment register(String name, int id, Object rarity,
            Object itemTarget, Object[] slots) {

        MinecraftKey key = null;
        Rarity r = null;
        EnumItemSlot[] equipmentSlots = null;

        key = new MinecraftKey(name.toLowerCase());
        r = (Rarity) rarity;

        // A null name or null slots array throws NullPointerException before this point or here,
        // and an empty slots array yields an enchantment with no slots.
        equipmentSlots = new EnumItemSlot[slots.length];

        for (int i = 0; i < equipmentSlots.length; i++) {
            equipmentSlots[i] = (EnumItemSlot) slots[i];
        }

        Enchantment rete = new RegisteringEnchantV19(name, key, r,
                (EnchantmentSlotType) itemTarget, equipmentSlots);

            Enchantment previous = (Enchantment) enchantments.get(key);
            if(previous != null) {
                id = enchantments.a(previous);
            }

            // register under the key, reusing the id of an existing entry
            enchantments.a(id, key, rete);

        return rete;
    }

    public RegisteringEnchantV19(String name, MinecraftKey key, Rarity rarity,
            EnchantmentSlotType slotType, EnumItemSlot[] slots) {
        super(rarity, slotType, slots);
        c(name);
    }


    public static void setInitialized(boolean initialized) {
        RegisteringEnchantV19.initialized = initialized;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean needsInit() {
        return !isInitialized();
    }

}
