package com.welvinia.tokenenchant.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.potion.PotionEffect;

/**
 * This event is called when an effect is applied to a player.
 */
public class TEPlayerEffectCastedEvent extends PlayerEvent implements Cancellable
{
    private static final HandlerList handlers = new HandlerList();
    
    /**
     * The effect is final and set once, so listeners cannot swap it. Cancelling is the only change
     * open to them.
     */
    private final PotionEffect potionEffect;
    /**
     * The event starts uncancelled. A listener that calls setCancelled(true) leaves the flag set
     * for the code that fired the event to read.
     */
    private boolean cancelled = false;

    /**
     * This method is the constructor class that sets the player and potionEffect.
     *
     * @param player the player that is affected by the effect.
     * @param potionEffect the effect that was applied to the player.
     */
    public TEPlayerEffectCastedEvent(final Player player, final PotionEffect potionEffect)
    {
        super(player);
        
        this.potionEffect = potionEffect;
    }

    /**
     * This method returns the potionEffect that was set in the constructor class.
     *
     * @return the potionEffect that was set in the constructor class.
     */
    public PotionEffect getPotionEffect() { return potionEffect; }

    /**
     * A later listener can clear the flag again, so the last call wins.
     */
    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(final boolean cancelled) { this.cancelled = cancelled; }

    @Override public HandlerList getHandlers() { return handlers; }

    /**
     * This method gets the list of handlers of TEPlayerEffectCastedEvent.
     *
     * @return the list of handlers of TEPlayerEffectCastedEvent.
     */
    public static HandlerList getHandlerList() { return handlers; }
}
