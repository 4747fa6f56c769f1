/*
 * A cancellable player event that carries a PotionEffect. The effect is final, so listeners can
 * veto it through the cancelled flag but can't swap it for another effect.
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
   * A new event starts uncancelled, and only setCancelled changes this flag.
   */
  private boolean cancelled = false;

  public TEPlayerEffectCastedEvent(final Player player, final PotionEffect effect) {
    super(player);

    this.potionEffect = effect;
  }

  public PotionEffect getPotionEffect() {
    return this.potionEffect;
  }

  @Override
  public boolean isCancelled() {
    return this.cancelled;
  }

  @Override
  public void setCancelled(boolean cancelled) {
    this.cancelled = cancelled;
  }

  @Override
  public HandlerList getHandlers() {
    return handlers;
  }

  public static HandlerList getHandlerList() {
    return handlers;
  }

}
