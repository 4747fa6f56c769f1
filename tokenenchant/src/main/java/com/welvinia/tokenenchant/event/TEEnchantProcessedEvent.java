package com.welvinia.tokenenchant.event;

import com.welvinia.tokenenchant.api.CEHandler;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * This event is called after an enchant has been processed.
 */
public class TEEnchantProcessedEvent extends PlayerEvent
{
	/**
	 * This static list is shared with getHandlerList, as Bukkit requires for every event class.
	 */
	private static final HandlerList handlers = new HandlerList();

	private final CEHandler ceHandler;
    private final int level;

    /**
     * This method is a constructor class that sets the player, ceHandler, and level.
     *
     * @param player the player that enchants.
     * @param ceHandler the ceHandler.
     * @param level the level.
     */
	public TEEnchantProcessedEvent(final Player player, final CEHandler ceHandler, final int level)
	{
		super(player);

		this.ceHandler = ceHandler;
		this.level = level;
	}

    /**
     * This method gets the ceHandler that was set in the constructor.
     *
     * @return the ceHandler that was set in the constructor.
     */
	public CEHandler getCEHandler() { return ceHandler; }
	
	/**
	 * This returns the level passed to the constructor. It cannot be changed after the event is
	 * built.
	 */
	public int getLevel() { return level; }

    @Override public HandlerList getHandlers() { return handlers; }

    /**
     * This method gets the list of handlers of TEEnchantProcessedEvent.
     *
     * @return the list of handlers of TEEnchantProcessedEvent.
     */
	public static HandlerList getHandlerList() { return handlers; }
}
