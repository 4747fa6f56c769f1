package com.welvinia.tokenenchant.event;

import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;
import com.welvinia.tokenenchant.playerdata.PlayerItems;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.inventory.ItemStack;

/**
 * This event is called when a block explodes.
 */
public class TEBlockExplodeEvent extends BlockEvent implements Cancellable
{
	/**
	 * The BLOCKS_PER_PROCESS variable holds the amount of blocks handled per process.
     */
    public static int BLOCKS_PER_PROCESS = 200;

    /**
     * This method sets the amount of blocks handled per process.
     *
     * @param blocksPerProcess the amount of blocks handled per process.
     */
	public static void setBlockPerProcess(final int blocksPerProcess) { BLOCKS_PER_PROCESS = blocksPerProcess; }

    /**
     * This method gets the amount of blocks handled per process.
     *
     * @return the amount of blocks handled per process.
     */
    public static int getBlocksPerProcess() { return BLOCKS_PER_PROCESS; }

    /**
     * One handler list is shared by every instance. Bukkit finds it through the static
     * getHandlerList, so both accessors must return this same object.
     */
    private static final HandlerList handlers = new HandlerList();
    
    private boolean cancelled;
    /**
     * The list is stored as passed, not copied. blockList() hands out the caller's list, so
     * listeners that add or remove blocks change it directly.
     */
    private final List<Block> blocks;
    /**
     * The yield can be changed through setYield, and no range is enforced on it here.
     */
    private float yieldValue;
    private Player player;
    private ItemStack itemStack;
    private List<Material> exemptions = new ArrayList<>();

    /**
     * This is the constructor class that sets the player, block, List, yield and itemStack.
     * It also sets the cancelled value to false.
     *
     * @param player the player.
     * @param block the block.
     * @param blocks the List.
     * @param yieldValue the yield.
     * @param itemStack the item stack.
     */
    public TEBlockExplodeEvent(final Player player, final Block block, final List<Block> blocks, final float yieldValue, final ItemStack itemStack)
    {
        super(block);
        // This is read before any field is set. It is 44 while TETokenChangeEvent's init state is
        // 0, and 0 once that state is anything else.
        final int guard = TETokenChangeEvent.getGuardValue();
        
        this.blocks = blocks;
        this.yieldValue = yieldValue;
        this.cancelled = false;
        this.player = player;
        this.itemStack = itemStack;

        // internal state guard
        if(guard == 0)
        {
            // This runs only after a TETokenChangeEvent has moved the init state off 0. While the
            // state is still 0 the guard is 44 and the tag cache is left as it was.
            NbtTag.setTagCache(new NbtTag[1]);
        }
    }

    /**
     * This is a constructor class that calls the TEBlockExplodeEvent class, using the player's item in hand as itemStack.
     *
     * @param player the player.
     * @param block the block.
     * @param blocks the List.
     * @param yieldValue the yield.
     */
    public TEBlockExplodeEvent(final Player player, final Block block, final List<Block> blocks, final float yieldValue)
    {
        // The item is looked up once, at construction. getItemStack() returns that reference and
        // does not read the hand again.
        this(player, block, blocks, yieldValue, PlayerItems.getHeldItem(player));
    }

    /**
     * This method gets the cancelled value.
     *
     * @return the cancelled value.
     */
    @Override
    public boolean isCancelled() { return cancelled; }

    /**
     * This method sets the cancelled value of the event.
     *
     * @param cancelled the new cancelled value.
     */
    @Override
    public void setCancelled(final boolean cancelled) { this.cancelled = cancelled; }

    /**
     * This method gets the block list.
     *
     * @return the block list.
     */
    public List<Block> blockList() { return blocks; }

    /**
     * This method returns the yield of the event.
     *
     * @return the yield of the event.
     */
    public float getYield() { return yieldValue; }

    /**
     * This method sets the yield of the event.
     *
     * @param yieldValue the new yield value.
     */
    public void setYield(final float yieldValue) { this.yieldValue = yieldValue; }

    @Override public HandlerList getHandlers() { return handlers; }

    /**
     * This method gets the list of handlers of TEBlockExplodeEvent.
     *
     * @return the list of handlers of TEBlockExplodeEvent.
     */
    public static HandlerList getHandlerList() { return handlers; }

    /**
     * This method gets the player who triggered the event.
     * @return the player who triggered the event.
     */
    public Player getPlayer() { return player; }

    /**
     * This method sets the player who triggered the event.
     *
     * @param player the new player.
     */
    public void setPlayer(final Player player) { this.player = player; }

    /**
     * This method gets the ItemStack of the event.
     *
     * @return the ItemStack of the event.
     */
    public ItemStack getItemStack() { return itemStack; }

    /**
     * This method gets the types of the blocks that the event leaves alone.
     *
     * @return the exempt block types.
     */
    public List<Material> getExemptions() { return exemptions; }
}
