/*
 * Renames an item.
 */
package com.welvinia.tokenenchant.itemutil;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Changes the display of items.
 */
public class ItemHelper {

    public static void setDisplayName(ItemStack item, String name) {
        // getItemMeta hands back a copy, so the new name only takes hold once the meta is set back
        // on the item.
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
    }
}
