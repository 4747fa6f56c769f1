/*
 * Cancellable event carrying a player and the PotionEffect involved; the cancel flag changes only
 * through setCancelled.
 */
package com.welvinia.tokenenchant.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.potion.PotionEffect;

public class TEPlayerEffectCastedEvent extends PlayerEvent implements Cancellable {
  private static final HandlerList handlers = new HandlerList();
  private final PotionEffect potionEffect;
  /**
   * Defaults to false, so an event no listener touches counts as not cancelled.
   */
  private boolean cancelled = false;

  public TEPlayerEffectCastedEvent(Player p, PotionEffect potionEffect) {
    super(p);
    this.potionEffect = potionEffect;
  }

  public PotionEffect getPotionEffect() {
    return potionEffect;
  }

  @Override
  public boolean isCancelled() {
    return cancelled;
  }

  @Override
  public void setCancelled(boolean cancelled) {
    this.cancelled = cancelled;
  }

  /**
   * Returns the class-wide list, the same one getHandlerList gives Bukkit.
   */
  public HandlerList getHandlers() {
    return handlers;
  }

  public static HandlerList getHandlerList() {
    return handlers;
  }
}
