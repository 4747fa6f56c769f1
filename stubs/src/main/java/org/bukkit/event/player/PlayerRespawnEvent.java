// Stand-in for the Bukkit API's PlayerRespawnEvent: a dead player comes back.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerRespawnEvent extends PlayerEvent {
    private static final HandlerList handlers = new HandlerList();

    /**
     * No respawn location is carried here, unlike Bukkit's event, which has one with a getter and
     * setter.
     */
    public PlayerRespawnEvent(Player who) {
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
