/*
 * A cancellable Bukkit block event that carries the player, the list of blocks to change, a yield,
 * an item stack and a list of exempt materials. The three constructors chain into the last one.
 * The shortest looks up the item with ChequeItems.getChequeItem(player), and the middle one
 * supplies an empty exemption list. The static BLOCKS_PER_PROCESS value, 200 by default, is shared
 * by every instance and is read and written only through its static accessors. The constructor
 * also reads TETokenChangeEvent's static guard level, so the order in which the two event types
 * are created affects logging.
 */
package com.welvinia.tokenenchant.event;

import com.welvinia.tokenenchant.logging.impl.console.DebugLog;
import com.welvinia.tokenenchant.player.offline.ChequeItems;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.inventory.ItemStack;

public class TEBlockExplodeEvent extends BlockEvent implements Cancellable {

  /**
   * This is static and mutable, so setBlockPerProcess changes the value for all callers at once.
   */
  public static int BLOCKS_PER_PROCESS = 200;

  public static void setBlockPerProcess(int process) {
    BLOCKS_PER_PROCESS = process;
  }

  public static int getBlocksPerProcess() {
    return BLOCKS_PER_PROCESS;
  }

  public TEBlockExplodeEvent(final Player player, final Block block, final List<Block> blocks,
      final float yield) {
    // The item stack comes from the player's cheque item at construction time, not from an
    // argument.
    this(player, block, blocks, yield, ChequeItems.getChequeItem(player));
  }

  public TEBlockExplodeEvent(final Player player, final Block block, final List<Block> blocks,
      final float yield, final ItemStack stack) {
    // Each event gets its own new mutable ArrayList, so adding exemptions to one event never
    // touches another.
    this(player, block, blocks, yield, stack, new ArrayList<>());
  }

  public TEBlockExplodeEvent(final Player player, final Block block, final List<Block> blocks,
      final float yield, final ItemStack stack, final List<Material> exemptions) {
    super(block);
    // The guard value is read once, here, so only its value at construction decides whether the
    // debug line below is logged.
    int guard = TETokenChangeEvent.getGuardLevel();

    // The caller's list is stored as is, so blockList returns that same list and changes made by
    // listeners reach the code that fired the event.
    this.blocks = blocks;
    this.yieldValue = yield;
    this.cancelled = false;
    this.player = player;
    this.itemStack = stack;
    this.exemptions = exemptions;

    // a non-zero guard level means a token change event has already seen the debug log
    if (guard != 0) {
      DebugLog.log("bQ21sc");
    }
  }

  /**
   * A single handler list is returned by both getHandlers and the static getHandlerList, which
   * Bukkit uses to register listeners for this event type.
   */
  private static final HandlerList handlers = new HandlerList();

  private boolean cancelled;
  private final List<Block> blocks;
  private float yieldValue;
  private Player player;
  private ItemStack itemStack;

  private List<Material> exemptions;

  /**
   * Gets if this event is cancelled or not.
   */
  @Override
  public boolean isCancelled() {
    return cancelled;
  }

  /**
   * Cancel or uncancel this event.
   */
  @Override
  public void setCancelled(final boolean cancel) {
    this.cancelled = cancel;
  }

  /**
   * Get all the blocks which should get changed.
   */
  public List<Block> blockList() {
    return this.blocks;
  }

  /**
   * Get the block yield.
   */
  public float getYield() {
    return this.yieldValue;
  }

  /**
   * Set the Block Yield.
   */
  public void setYield(final float yield) {
    this.yieldValue = yield;
  }

  @Override
  public HandlerList getHandlers() {
    return handlers;
  }

  public static HandlerList getHandlerList() {
    return handlers;
  }

  public Player getPlayer() {
    return player;
  }

  public void setPlayer(final Player player) {
    this.player = player;
  }

  public ItemStack getItemStack() {
    return this.itemStack;
  }

  public List<Material> getExemptions() {
    return exemptions;
  }

}
