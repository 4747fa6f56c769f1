package com.welvinia.tokenenchant.addon;

import org.bukkit.inventory.ItemStack;

/**
 * LoreProcessor
 *
 */
public interface LoreProcessor {
    /**
     * Processes the lores of the given item.
     *
     * @param item ItemStack
     * @return ItemStack
     */
    ItemStack processLores(ItemStack item, boolean add);
}
