/*
 * Reports one level of a CEHandler for a player; unlike TEEnchantEvent it holds no previous level
 * and, being non-cancellable with final fields, is read-only for listeners.
 */
package com.welvinia.tokenenchant.event;

import com.welvinia.tokenenchant.api.CEHandler;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class TEEnchantProcessedEvent extends PlayerEvent {
  private static final HandlerList handlers = new HandlerList();
  private final CEHandler ceHandler;
  private final int level;

  public TEEnchantProcessedEvent(Player p, CEHandler ceHandler, int level) {
    super(p);
    this.ceHandler = ceHandler;
    this.level = level;
  }


  public CEHandler getCEHandler() {
    return ceHandler;
  }

  public int getLevel() {
    return level;
  }

  public HandlerList getHandlers() {
    return handlers;
  }

  public static HandlerList getHandlerList() {
    return handlers;
  }
}
