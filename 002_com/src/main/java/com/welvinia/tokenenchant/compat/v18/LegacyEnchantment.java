/*
 * Builds an enchantment for the 1.8 server internals, whose constructor takes a numeric id and an
 * int weight rather than a rarity object. create casts raritiesArr to that weight and slotsArr to
 * the slot type, then passes id, key, weight and slot type to the server constructor. A static
 * name field, separate from any instance state, is set when the class loads.
 */
package com.welvinia.tokenenchant.compat.v18;

import net.minecraft.server.v1_8_R3.Enchantment;
import net.minecraft.server.v1_8_R3.MinecraftKey;

public class LegacyEnchantment extends net.minecraft.server.v1_8_R3.Enchantment {
    private static String name = null;

    static {
        if (getName() == null) {
            setName("d6R1eb");
        }
    }

    public static Enchantment create(String name, int id, Object raritiesArr, Object slotsArr, Object[] stringsArr) {
        net.minecraft.server.v1_8_R3.Enchantment enchantment = null;
        MinecraftKey minecraftKey = new MinecraftKey(name.toLowerCase());
        // raritiesArr must be a boxed Integer: any other type throws ClassCastException, and null
        // throws NullPointerException on unboxing.
        int weightIndex = (int) raritiesArr;

        // reuse the id of an already known enchantment with the same name
        Enchantment def = Enchantment.getByName(name.toLowerCase());
        // When no enchantment matches the lowercased name, the caller's id is kept unchanged.
        id = def != null ? def.id : id;
        enchantment = new LegacyEnchantment(id, name, minecraftKey, weightIndex, (net.minecraft.server.v1_8_R3.EnchantmentSlotType) slotsArr);

        return enchantment;
    }

    public LegacyEnchantment(int id, String name, MinecraftKey minecraftKey, int weightIndex, net.minecraft.server.v1_8_R3.EnchantmentSlotType slotType) {
        super(id, minecraftKey, weightIndex, slotType);
        this.c(name);
    }

    public static void setName(String name) {
        LegacyEnchantment.name = name;
    }

    public static String getName() {
        return name;
    }
}
