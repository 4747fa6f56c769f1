/*
 * A player event reporting that an enchantment handled by a CEHandler moved from oldLevel to
 * newLevel. All fields are final and the event can't be cancelled, so listeners can only read it.
 */
package com.welvinia.tokenenchant.event;

import com.welvinia.tokenenchant.api.CEHandler;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class TEEnchantEvent extends PlayerEvent {

  /**
   * Both getHandlers and getHandlerList return this one static list, as Bukkit needs for listener
   * registration.
   */
  private static final HandlerList handlers = new HandlerList();

  private final CEHandler ceHandler;
  private final int oldLevel;
  private final int newLevel;

  public TEEnchantEvent(final Player player, final CEHandler ceHandler, final int oldLevel,
      final int newLevel) {
    super(player);

    this.ceHandler = ceHandler;
    this.oldLevel = oldLevel;
    this.newLevel = newLevel;
  }

  public CEHandler getCEHandler() {
    return this.ceHandler;
  }

  public int getOldLevel() {
    return this.oldLevel;
  }

  public int getNewLevel() {
    return this.newLevel;
  }

  @Override
  public HandlerList getHandlers() {
    return handlers;
  }

  public static HandlerList getHandlerList() {
    return handlers;
  }

}
