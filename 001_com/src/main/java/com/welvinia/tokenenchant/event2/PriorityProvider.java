package com.welvinia.tokenenchant.event2;

import java.util.Map;

import org.bukkit.event.EventPriority;

/**
 * Holds a map from EventAlias keys to priorities, the kind registerListener takes to override
 * annotation priorities.
 */
public interface PriorityProvider {
    public Map<String, EventPriority> getPriorities();
    public Map<String, EventPriority> addPriority(String key, EventPriority value);
    public Map<String, EventPriority> removePriority(String key);
}
