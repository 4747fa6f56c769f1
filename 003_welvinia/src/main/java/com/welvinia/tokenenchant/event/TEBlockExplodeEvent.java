/*
 * Defines a cancellable Bukkit block event that carries the acting player, an origin block, the
 * list of affected blocks and an editable yield. Listeners may change the yield, the player or the
 * cancelled flag before the caller reads them back. While the static counting flag is set, each
 * construction increments the shared block counter in MineResetLitePlus.
 */
package com.welvinia.tokenenchant.event;

import com.welvinia.mineresetliteplus.MineResetLitePlus;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockEvent;

public class TEBlockExplodeEvent extends BlockEvent implements Cancellable {
    public static boolean counting;
    /**
     * Static, so one value is shared by every instance and changed only through the setter below.
     */
    public static int BLOCKS_PER_PROCESS = 200;
    
    public static void setBlockPerProcess(final int value) {
        TEBlockExplodeEvent.BLOCKS_PER_PROCESS = value;
    }
    
    public static int getBlocksPerProcess() {
        return TEBlockExplodeEvent.BLOCKS_PER_PROCESS;
    }
    
    private static final HandlerList handlers;
    private boolean cancelled;
    private final List<Block> blocks;
    private float yield;
    private Player player;
    
    public TEBlockExplodeEvent(final Player player, final Block block, final List<Block> blocks, final float yield) {
        super(block);
        this.blocks = blocks;
        this.yield = yield;
        this.cancelled = false;
        this.player = player;
        // The flag is read only at construction, so events built while it is false are never
        // counted.
        if (TEBlockExplodeEvent.counting) {
            MineResetLitePlus.blockCount++;
        }
    }
    
    public boolean isCancelled() {
        return this.cancelled;
    }
    
    public void setCancelled(final boolean cancelled) {
        this.cancelled = cancelled;
    }
    
    /**
     * Returns the very list given to the constructor, so listener edits reach the caller's list.
     */
    public List<Block> blockList() {
        return this.blocks;
    }
    
    public float getYield() {
        return this.yield;
    }
    
    public void setYield(final float yield) {
        this.yield = yield;
    }
    
    @Override
    public HandlerList getHandlers() {
        return TEBlockExplodeEvent.handlers;
    }
    
    public static HandlerList getHandlerList() {
        return TEBlockExplodeEvent.handlers;
    }
    
    public Player getPlayer() {
        return this.player;
    }
    
    public void setPlayer(final Player player) {
        this.player = player;
    }
    
    static {
        // Created once, so getHandlers and getHandlerList return the same instance.
        handlers = new HandlerList();
    }
}
