package com.welvinia.tokenenchant.event;

import com.welvinia.tokenenchant.api.CEHandler;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * This event is called on enchant attempt.
 */
public class TEEnchantEvent extends PlayerEvent
{
    /**
     * One list is shared by all instances and returned by both getHandlers and getHandlerList, as
     * Bukkit event registration requires.
     */
    private static final HandlerList handlers = new HandlerList();
    
    private final CEHandler ceHandler;
    /**
     * Both levels are fixed at construction and stored as given. Nothing checks that newLevel
     * differs from or exceeds oldLevel, and the event cannot be cancelled.
     */
    private final int oldLevel;
    private final int newLevel;

    /**
     * This method is a constructor class that sets player, ceHandler, oldLevel, and newLevel.
     *
     * @param player the player that enchants.
     * @param ceHandler the ceHandler.
     * @param oldLevel the old level.
     * @param newLevel the new level.
     */
    public TEEnchantEvent(final Player player, final CEHandler ceHandler, final int oldLevel, final int newLevel)
    {
        super(player);
        
        this.ceHandler = ceHandler;
        this.oldLevel = oldLevel;
        this.newLevel = newLevel;
    }

    /**
     * This method gets the ceHandler that was set in the constructor.
     *
     * @return the ceHandler that was set in the constructor.
     */
    public CEHandler getCEHandler() { return ceHandler; }

    /**
     * This method gets the old level.
     *
     * @return the old level.
     */
    public int getOldLevel() { return oldLevel; }

    /**
     * This method gets the new level.
     *
     * @return the new level.
     */
    public int getNewLevel() { return newLevel; }

    @Override public HandlerList getHandlers() { return handlers; }

    /**
     * This method gets the list of handlers of TEEnchantEvent.
     *
     * @return the list of handlers of TEEnchantEvent.
     */
    public static HandlerList getHandlerList() { return handlers; }
}
