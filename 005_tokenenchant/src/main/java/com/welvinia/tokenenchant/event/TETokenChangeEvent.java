/*
 * Reports a token balance change for a player who may be offline, with the old value fixed and the
 * new value replaceable by listeners, plus the handler type behind it. It is cancellable through a
 * protected flag that subclasses can reach. A static CacheHolder slot array also lives here;
 * TEBlockExplodeEvent reads it, and this constructor replaces it with a new five-element array
 * whenever the shared CacheHolder state is false.
 */
package com.welvinia.tokenenchant.event;

import com.welvinia.tokenenchant.api.TokenHandlerType;
import com.welvinia.tokenenchant.remap.CacheHolder;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class TETokenChangeEvent extends Event implements Cancellable {

  private static final HandlerList handlers = new HandlerList();
  private final OfflinePlayer offlinePlayer;

  private final double oldTokenValue;
  private double newTokenValue;
  private final TokenHandlerType type;
  protected boolean cancelled;

  public TETokenChangeEvent(OfflinePlayer offlinePlayer, double oldTokenValue, double newTokenValue,
      TokenHandlerType type) {
    this.offlinePlayer = offlinePlayer;
    this.oldTokenValue = oldTokenValue;
    this.newTokenValue = newTokenValue;
    this.type = type;
    
    if (CacheHolder.getState() == false) {
      TETokenChangeEvent.setSlots(new CacheHolder[5]);
    }
  }

  public OfflinePlayer getOfflinePlayer() {
    return offlinePlayer;
  }

  public double getOldTokenValue() {
    return oldTokenValue;
  }

  public double getNewTokenValue() {
    return newTokenValue;
  }

  /**
   * Despite the parameter name, the argument is the new token value; it returns the value it
   * replaced, so with 10 stored, setting 25 returns 10.
   */
  public double setNewTokenValue(double blocks) {
    double old = this.newTokenValue;
    this.newTokenValue = blocks;
    return old;
  }

  public TokenHandlerType getType() {
    return type;
  }

  @Override
  public HandlerList getHandlers() {
    return handlers;
  }

  public static HandlerList getHandlerList() {
    return handlers;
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
   * Starts as a four-element array, so getSlots stays non-null unless setSlots is given null.
   */
  private static CacheHolder[] slots = new CacheHolder[4];

  public static void setSlots(CacheHolder[] slots) {
    TETokenChangeEvent.slots = slots;
  }

  public static CacheHolder[] getSlots() {
    return slots;
  }

}
