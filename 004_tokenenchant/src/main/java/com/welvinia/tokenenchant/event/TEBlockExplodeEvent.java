/*
 * Cancellable Bukkit block event that carries a player, a block list and a yield, all of which
 * listeners can change. Bukkit requires the single static HandlerList that both getHandlers and
 * getHandlerList return. Each construction also bumps TokenEnchantAPI.eventCount while counting is
 * nonzero.
 */
package com.welvinia.tokenenchant.event;

import com.welvinia.tokenenchant.api.TokenEnchantAPI;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockEvent;

public class TEBlockExplodeEvent extends BlockEvent implements Cancellable
{
    public static int BLOCKS_PER_PROCESS = 200;

    public static void setBlockPerProcess(int i) {
        BLOCKS_PER_PROCESS = i;
    }

    public static int getBlocksPerProcess() {
        return BLOCKS_PER_PROCESS;
    }

    private static final HandlerList handlers = new HandlerList();
    private boolean cancelled;
    private final List<Block> blocks;
    private float yield;
    private Player player;
  
    public static int counting;
    
    public TEBlockExplodeEvent(Player p, final Block block, final List<Block> blocks, final float yield) {
        super(block);
        // The caller's list reference is kept, so listeners that edit blockList change that same
        // list.
        this.blocks = blocks;
        this.yield = yield;
        this.cancelled = false;
        this.player = p;
        // Any nonzero value switches counting on, whether positive or negative, and each event is
        // then counted once.
        if ( counting != 0 )
            TokenEnchantAPI.eventCount++;        
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        cancelled = cancel;
    }

    public List<Block> blockList() {
        return blocks;
    }

    public float getYield() {
        return yield;
    }

    public void setYield(final float yield) {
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
}
