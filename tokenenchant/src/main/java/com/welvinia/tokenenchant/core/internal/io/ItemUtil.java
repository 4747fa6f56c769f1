/*
 * Looks up tags by serializing the item's meta to a map and checking its top-level keys; an item
 * without meta has no tags.
 */
package com.welvinia.tokenenchant.core.internal.io;

import org.bukkit.inventory.ItemStack;

/**
 * Reads the tags stored with an item.
 */
public class ItemUtil {

    /**
     * Whether the item's meta holds a value under that tag.
     */
    public static boolean hasTag(ItemStack item, String tag) {
        return item.hasItemMeta() && item.getItemMeta().serialize().containsKey(tag);
    }
}
