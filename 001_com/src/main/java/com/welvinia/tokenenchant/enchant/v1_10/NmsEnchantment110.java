/*
 * Creates and registers server enchantments. create lowercases the name into a key, casts the
 * untyped rarity, slot type and slots, builds the enchantment and registers it in the enchantments
 * registry under that key. When the key is already present its existing id is kept, so the id
 * argument only matters for a new key.
 */
package com.welvinia.tokenenchant.enchant.v1_10;

import com.welvinia.tokenenchant.logging.impl.console.DebugLog;

import net.minecraft.server.v1_10_R1.Enchantment;
import net.minecraft.server.v1_10_R1.EnchantmentSlotType;
import net.minecraft.server.v1_10_R1.EnumItemSlot;
import net.minecraft.server.v1_10_R1.MinecraftKey;

public class NmsEnchantment110 extends Enchantment {
    static {
        if (getCache() != null)
            setCache(new DebugLog[5]);
    }
    private static DebugLog[] cache;

    public static Enchantment create(
            String cname,
            int id,
            Object rarityO,
            Object type,
            Object[] slotO) {
        MinecraftKey key = new MinecraftKey(cname.toLowerCase());

        Rarity rarity = (Rarity) rarityO;
        EnumItemSlot[] slots = new EnumItemSlot[slotO.length];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = (EnumItemSlot) slotO[i];
        }

        NmsEnchantment110 ench =
                new NmsEnchantment110(cname, key, rarity, (EnchantmentSlotType) type, slots);

        // Reuse the id of an enchantment already registered under this key
        Enchantment registred = (Enchantment) enchantments.get(key);
        // Example: create("Frost", 90, ...) looks up "frost"; if that key already has id 70, the
        // new enchantment is registered at 70 instead of 90.
        id = registred != null ? enchantments.a(registred) : id;

        enchantments.a(id, key, ench);

        return ench;
    }

    public NmsEnchantment110(
            String cname,
            MinecraftKey key,
            Rarity rarity,
            EnchantmentSlotType type,
            EnumItemSlot[] slots) {
        super(rarity, type, slots);
        this.c(cname);
    }

    public static void setCache(final DebugLog[] a) {
        cache = a;
    }

    public static DebugLog[] getCache() {
        return cache;
    }
}
