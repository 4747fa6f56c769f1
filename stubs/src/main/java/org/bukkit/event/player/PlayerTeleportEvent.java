// Stand-in for the Bukkit API's PlayerTeleportEvent: a player is teleported.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    private static final HandlerList handlers = new HandlerList();

    /**
     * No teleport cause or target is kept here, unlike Bukkit's event, which has getCause.
     */
    public PlayerTeleportEvent(Player who) {
        super(who);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
