package com.welvinia.tokenenchant.addon;

import org.bukkit.inventory.ItemStack;

/**
 * Contract for rewriting an item's lore: it takes the item and an entity flag and returns the
 * resulting item.
 */
public interface LoreProcessor {
    
    public ItemStack processLores(ItemStack item, boolean isEntity);
    
}
