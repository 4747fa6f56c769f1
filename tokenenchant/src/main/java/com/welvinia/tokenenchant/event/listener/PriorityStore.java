package com.welvinia.tokenenchant.event.listener;

import java.util.Map;

import org.bukkit.event.EventPriority;

public interface PriorityStore {
    /**
     * Gets the prioritys being stored
     *
     * @return Map<String, EventPriority>
     */
    Map<String, EventPriority> getPriorities();

    /**
     * Adds/updates the priority in the store
     */
    Map<String, EventPriority> putPriority(String key, EventPriority priority);

    /**
     * Removes a value set in the store
     *
     * @param key
     * @return Map<String, EventPriority>
     */
    Map<String, EventPriority> removePriority(String key);

}
