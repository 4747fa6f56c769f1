package com.welvinia.tokenenchant.event;

import java.util.Map;

import org.bukkit.event.EventPriority;

/**
 * This interface provides access to a map of event priorities.
 */
public interface EventMapper
{
    /**
     * This method gets the event priority map.
     *
     * @return the event priority map.
     */
    Map<String, EventPriority> getEventPriorityMap();

    /**
     * This method sets the priority for a key.
     *
     * @param key the key of the event.
     * @param eventPriority the priority of the event.
     *
     * @return the event priority map.
     */
    Map<String, EventPriority> set(final String key, final EventPriority eventPriority);

    /**
     * This method removes the priority for a key.
     *
     * @param key the key of the event.
     *
     * @return the event priority map.
     */
    Map<String, EventPriority> remove(final String key);
}
