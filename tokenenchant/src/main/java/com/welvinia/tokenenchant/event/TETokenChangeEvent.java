package com.welvinia.tokenenchant.event;

import com.welvinia.tokenenchant.api.TokenHandlerType;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * This event is called when a token change is requested.
 */
public class TETokenChangeEvent extends Event implements Cancellable
{
    private static final HandlerList handlers = new HandlerList();

    private final OfflinePlayer offlinePlayer;
    private final double oldTokenValue;
    private double newTokenValue;
    private final TokenHandlerType type;
    protected boolean cancelled;

    /**
     * This method is the constructor class that sets offlinePlayer, oldTokenValue, newTokenValue, and type.
     *
     * @param offlinePlayer the offline player instance.
     * @param oldTokenValue the old token value.
     * @param newTokenValue the new token value.
     * @param type the type of the token handler.
     */
    public TETokenChangeEvent(final OfflinePlayer offlinePlayer, final double oldTokenValue, final double newTokenValue, final TokenHandlerType type)
    {
        // This is read before the init state is touched, so the value written below comes from the
        // state as it was on entry.
        final int guard = TETokenChangeEvent.getGuardValue();
        this.offlinePlayer = offlinePlayer;
        this.oldTokenValue = oldTokenValue;
        this.newTokenValue = newTokenValue;
        this.type = type;

        // internal state guard
        if(NbtTag.getTagCache() == null)
        {
            // This moves the init state off 0 whenever the tag cache is null. From 0 it becomes 44
            // + 1 = 45; from any other value the guard is 0 and it becomes 1.
            TETokenChangeEvent.setInitState(guard + 1);
        }
    }

    /**
     * This method gets the offlinePlayer that was set in the constructor class.
     *
     * @return the offlinePlayer that was set in the constructor class.
     */
    public OfflinePlayer getOfflinePlayer() { return offlinePlayer; }

    /**
     * This method returns the oldTokenValue that was set in the constructor.
     *
     * @return the oldTokenValue that was set in the constructor.
     */
    public double getOldTokenValue() { return oldTokenValue; }

    /**
     * This method gets the newTokenValue.
     *
     * @return the newTokenValue.
     */
    public double getNewTokenValue() { return newTokenValue; }

    /**
     * This method sets the newTokenValue.
     *
     * @param newTokenValue the new token value that will get set.
     * @return old token value.
     */
    public double setNewTokenValue(final double newTokenValue)
    {
        // The replaced value is returned, so a listener can see what an earlier listener set.
        final double old = this.newTokenValue;
        this.newTokenValue = newTokenValue;
        return old;
    }

    /**
     * This method gets the type of the token handler.
     *
     * @return the type of the token handler.
     */
    public TokenHandlerType getType() { return type; }

    @Override
    public HandlerList getHandlers()
    {
        return handlers;
    }

    /**
     * This method gets the handler list.
     *
     * @return the handler list.
     */
    public static HandlerList getHandlerList()
    {
        return handlers;
    }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(final boolean cancelled) { this.cancelled = cancelled; }

    /**
     * The state is static, so it is shared by every event and read by TEBlockExplodeEvent through
     * getGuardValue.
     */
    private static int initState = 0;
    public static void setInitState(int initState) { TETokenChangeEvent.initState = initState; }
    public static int getInitState() { return initState; }
    /**
     * This gives 44 only while the init state is 0. Any other state, including a negative one,
     * gives 0.
     */
    public static int getGuardValue() { return (getInitState() == 0) ? 44 : 0; }
}
