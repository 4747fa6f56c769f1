/*
 * Keeps the grindstone's output slot rewritten through config.updateItem. Each player click in a
 * grindstone schedules a GrindstoneTask for the next server tick, which reads slot 2, passes it to
 * updateItem and writes the result back. activeTasks holds at most one pending task per inventory:
 * a new click cancels the old task, and a click on the output slot only cancels without scheduling
 * a new one.
 */
package com.welvinia.tokenenchant.listener;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.event2.EventAlias;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.GrindstoneInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Listener for events for the grindstone
 */
@SuppressWarnings("unused")
public class GrindstoneListener extends SignListener
{

    /**
     * Create a new GrindstoneListener for TokenEnchant
     *
     * @param plugin the plugin
     * @param config config interface
     */
    public GrindstoneListener(final TokenEnchant plugin, final Config config)
    {
        super(plugin, config);
    }

    /**
     * Static, so every listener instance shares it; an entry is removed when its task runs or is
     * replaced.
     */
    private static Map<GrindstoneInventory, GrindstoneTask> activeTasks = new HashMap<>();

    /**
     * Event run for when the player clicks inside a grindstone
     *
     * @param event The Inventory click event
     */
    @EventAlias(key = "InventoryClickEvent_Grindstone")
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onGrindstoneClick(InventoryClickEvent event)
    {
        if (!(event.getWhoClicked() instanceof Player))
        {
            return;
        }

        final Player player = (Player) event.getWhoClicked();

        if (!event.getInventory().getType().equals(InventoryType.GRINDSTONE))
        {
            return;
        }

        final GrindstoneInventory grindstone = (GrindstoneInventory) event.getInventory();
        final int slot = event.getRawSlot();

        // Clicking the result slot only stops a pending task
        if (slot == 2)
        {
            // Nothing pending for this grindstone, so the click passes through with no action.
            if (!activeTasks.containsKey(grindstone))
            {
                return;
            }
            activeTasks.get(grindstone).cancel();
            activeTasks.remove(grindstone);
            return;
        } else if (activeTasks.containsKey(grindstone))
        {
            activeTasks.get(grindstone).cancel();
            activeTasks.remove(grindstone);
        }

        GrindstoneTask task = new GrindstoneTask(grindstone);
        activeTasks.put(grindstone, task);
    }

    class GrindstoneTask extends BukkitRunnable
    {
        private GrindstoneInventory grindstone;

        GrindstoneTask(GrindstoneInventory grindstone)
        {
            this.grindstone = grindstone;
            // Scheduling in the constructor means creating the task is enough to queue it for the
            // next tick.
            this.runTask(TokenEnchant.getInstance());
        }

        @Override
        public void run()
        {
            // cancel() does not stop this pass, so the remaining steps still run when no one is
            // viewing.
            if (grindstone.getViewers().size() == 0)
            {
                cancel();
            }
            // the task runs once: it is no longer pending
            activeTasks.remove(grindstone);

            ItemStack stack = grindstone.getItem(2);
            // An empty output slot leaves the grindstone unchanged.
            if(stack == null) return;
            // config is the enclosing listener's field, reached from this inner class.
            ItemStack result = config.updateItem(stack, false, false);

            grindstone.setItem(2, result);
        }
    }
}
