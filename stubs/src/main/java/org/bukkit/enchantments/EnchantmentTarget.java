// Stand-in for the Bukkit API's EnchantmentTarget: the kind of item an enchantment goes on.
package org.bukkit.enchantments;

public enum EnchantmentTarget {
    /**
     * Only TOOL here; Bukkit also has ARMOR, WEAPON, BOW and other targets.
     */
    TOOL
}
