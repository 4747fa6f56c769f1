/*
 * Carries a player-triggered multi-block break to listeners: the origin block, the list of
 * affected blocks, a mutable yield, the player and the item used. It is cancellable, and its
 * handler list is one static instance shared by every event of this type, as Bukkit's lookup
 * through getHandlerList requires. Construction also reads the static slot array kept on
 * TETokenChangeEvent and may touch the shared CacheHolder state.
 */
package com.welvinia.tokenenchant.event;

import com.welvinia.tokenenchant.player.loader.ChequeFinder;
import com.welvinia.tokenenchant.remap.CacheHolder;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.inventory.ItemStack;

public class TEBlockExplodeEvent extends BlockEvent implements Cancellable {

  /**
   * Public, static and mutable, so one value applies to every event at once; within this class
   * only the getter reads it.
   */
  public static int BLOCKS_PER_PROCESS = 200;
  public static void setBlockPerProcess(int blockPerProcess) {
    TEBlockExplodeEvent.BLOCKS_PER_PROCESS = blockPerProcess;
  }
  
  public static int getBlocksPerProcess() {
    return TEBlockExplodeEvent.BLOCKS_PER_PROCESS;
  }
  
  private static final HandlerList handlers = new HandlerList();
  private boolean cancelled;

  private final List<Block> blocks;
  private float yield;
  private Player player;
  private ItemStack itemStack;

  public TEBlockExplodeEvent(Player player, Block block, List<Block> blocks, float yield,
      ItemStack itemStack) {
    super(block);
    CacheHolder[] slots = TETokenChangeEvent.getSlots();
    this.blocks = blocks;
    this.yield = yield;
    this.cancelled = false;
    this.player = player;
    this.itemStack = itemStack;
    // Without registered slots the shared state is read and written back.
    if (slots == null) {
      CacheHolder.setState(CacheHolder.readState());
    }
  }

  public TEBlockExplodeEvent(Player player, Block block, List<Block> blocks, float yield) {
    // Takes the item from ChequeFinder.getHeldItem when the event is built, so later changes to
    // the player's hand are not seen by listeners.
    this(player, block, blocks, yield, ChequeFinder.getHeldItem(player));
  }


  @Override
  public boolean isCancelled() {
    return cancelled;
  }

  @Override
  public void setCancelled(boolean flag) {
    this.cancelled = flag;
  }

  public List<Block> blockList() {
    return blocks;
  }

  public float getYield() {
    return yield;
  }

  public void setYield(float yield) {
    this.yield = yield;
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

  public void setPlayer(Player player) {
    this.player = player;
  }

  public ItemStack getItemStack() {
    return itemStack;
  }
}
