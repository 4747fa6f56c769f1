/*
 * An event for a change in an offline player's token balance, with a fixed old value and a new
 * value that listeners may replace. It also keeps a static guardLevel that each constructor
 * updates whenever a DebugLog instance exists. TEBlockExplodeEvent reads that level when it is
 * built. The static state is shared across all instances and threads with no locking.
 */
package com.welvinia.tokenenchant.event;

import com.welvinia.tokenenchant.api.TokenHandlerType;
import com.welvinia.tokenenchant.logging.impl.console.DebugLog;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Event called when a player token change.
 */
public class TETokenChangeEvent extends Event implements Cancellable {

  private static final HandlerList handlers = new HandlerList();

  private final double oldTokenValue;
  private double newTokenValue;
  private final TokenHandlerType type;
  private final OfflinePlayer offlinePlayer;

  private static int guardLevel = 0;

  public TETokenChangeEvent(final OfflinePlayer player, final double oldTokenValue,
      final double newTokenValue, final TokenHandlerType type) {
    // The guard is computed before any fields are set, from the level left by the previous
    // construction.
    int calculatedGuard = calculateGuard();

    this.offlinePlayer = player;
    this.oldTokenValue = oldTokenValue;
    this.newTokenValue = newTokenValue;

    this.type = type;

    // Worked trace with the debug log present: the first event sees level 0, so calculateGuard
    // gives 96, plus one, and the level becomes 97. The next sees 97, gets 0, plus one, and sets
    // 1. After that the level stays at 1. Without a debug log the level is left unchanged.
    if (DebugLog.getInstance() != null) {
      calculatedGuard++;
      setGuardLevel(calculatedGuard);
    }

  }

  public OfflinePlayer getOfflinePlayer() {
    return this.offlinePlayer;
  }

  public double getOldTokenValue() {
    return oldTokenValue;
  }

  public double getNewTokenValue() {
    return newTokenValue;
  }

  /**
   * This returns the value being replaced, not the one just set, so a caller can restore it.
   */
  public double setNewTokenValue(double newTokenValue) {
    double oldValue = this.newTokenValue;
    this.newTokenValue = newTokenValue;
    return oldValue;
  }

  public TokenHandlerType getType() {
    return type;
  }

  public HandlerList getHandlers() {
    return handlers;
  }

  public static HandlerList getHandlerList() {
    return handlers;
  }

  /**
   * This defaults to false, and subclasses can reach it directly because it is protected.
   */
  protected boolean cancelled;

  @Override
  public boolean isCancelled() {
    return cancelled;
  }

  @Override
  public void setCancelled(boolean cancelled) {
    this.cancelled = cancelled;
  }

  /**
   * Set guard level, see {@link #calculateGuard()}.
   * 
   * @param guard the new guard level
   */
  public static void setGuardLevel(final int guard) {
    guardLevel = guard;
  }

  /**
   * Get guard level, see {@link #calculateGuard()}.
   * 
   * @return the current guard level
   */
  public static int getGuardLevel() {
    return guardLevel;
  }

  /**
   * @return 96 while the guard level is 0, otherwise 0
   */
  public static int calculateGuard() {
    return getGuardLevel() == 0 ? 96 : 0;
  }

}
