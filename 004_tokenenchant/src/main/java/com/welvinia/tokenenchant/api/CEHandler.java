package com.welvinia.tokenenchant.api;

import org.bukkit.inventory.ItemStack;

public interface CEHandler {
    public static final String WILDCARD = "*";

    void addAllowed(String name);

    void removeAllowed(String name);

    boolean allowed(ItemStack item);

    void addConflict(String name);

    void removeConflict(String name);

    boolean hasConflictWith(String name);
}
