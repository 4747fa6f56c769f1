// Stand-in for the Bukkit API's Material: the kinds of blocks and items, with their stack size and durability.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(0, 0),
    STONE(64, 0),
    DIRT(64, 0),
    OAK_SIGN(16, 0),
    PAPER(64, 0),
    CHEST(64, 0),
    EMERALD(64, 0),
    DIAMOND_PICKAXE(1, 1561),
    DIAMOND_SWORD(1, 1561),
    ENCHANTED_BOOK(1, 0),
    POTION(1, 0),
    SPLASH_POTION(1, 0),
    LINGERING_POTION(1, 0);

    private final int maxStackSize;
    private final short maxDurability;

    Material(int maxStackSize, int maxDurability) {
        this.maxStackSize = maxStackSize;
        this.maxDurability = (short) maxDurability;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public short getMaxDurability() {
        return maxDurability;
    }

    /** The material of exactly that name; null if there is none. */
    public static Material getMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equals(name)) {
                return material;
            }
        }
        return null;
    }

    /** The material of that name ("minecraft:" prefix, case, spaces allowed); null if there is none. */
    public static Material matchMaterial(String name) {
        return getMaterial(name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("[ -]+", "_"));
    }
}
