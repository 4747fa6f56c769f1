// Stand-in for the Bukkit API's BlockDispenseArmorEvent: a dispenser puts a piece of armour on an entity.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Has no item or velocity, unlike Bukkit's, which extends BlockDispenseEvent.
 */
public class BlockDispenseArmorEvent extends BlockEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final LivingEntity target;
    private boolean cancelled;

    public BlockDispenseArmorEvent(Block block, LivingEntity target) {
        super(block);
        this.target = target;
    }

    public LivingEntity getTargetEntity() {
        return target;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
