// Stand-in for the Bukkit API's ItemFlag: what an item's tooltip hides.
package org.bukkit.inventory;

public enum ItemFlag {
    /**
     * Only one flag exists here; Bukkit's enum has more, such as HIDE_ATTRIBUTES.
     */
    HIDE_ENCHANTS
}
