/*
 * Announces a change in a player's level of one CEHandler, holding both the level before and
 * after; it cannot be cancelled and its fields are final, so listeners only observe it.
 */
package com.welvinia.tokenenchant.event;

import com.welvinia.tokenenchant.api.CEHandler;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class TEEnchantEvent extends PlayerEvent {
  private static final HandlerList handlers = new HandlerList();
  private final CEHandler ceHandler;
  private final int oldLevel;
  private final int newLevel;

  public TEEnchantEvent(Player p, CEHandler ceHandler, int oldLevel, int newLevel) {
    super(p);
    this.ceHandler = ceHandler;
    this.oldLevel = oldLevel;
    this.newLevel = newLevel;
  }


  public CEHandler getCEHandler() {
    return ceHandler;
  }

  public int getOldLevel() {
    return oldLevel;
  }

  public int getNewLevel() {
    return newLevel;
  }


  /**
   * Must return the same static list as getHandlerList for Bukkit to reach registered listeners.
   */
  public HandlerList getHandlers() {
    return handlers;
  }

  public static HandlerList getHandlerList() {
    return handlers;
  }
}
