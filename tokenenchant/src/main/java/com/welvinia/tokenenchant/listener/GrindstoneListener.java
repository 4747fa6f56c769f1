/*
 * Rewrites the result slot of grindstones through settings.updateItem after clicks. A static map
 * holds at most one pending GrindstoneTask per inventory. A click on a non-result slot replaces
 * that inventory's pending task with a new one that runs on the next tick. A click on the result
 * slot cancels the pending task, so an item being taken out is not rewritten.
 */
package com.welvinia.tokenenchant.listener;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.event.listener.PriorityOverride;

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

public class GrindstoneListener extends BaseListener {
    
    /**
     * Shared by every listener instance and keyed by the inventory object; an entry leaves the map
     * when its task runs or when a result-slot click cancels it.
     */
    private static Map<GrindstoneInventory, GrindstoneTask> tasks = new HashMap<>();
    
    public GrindstoneListener(TokenEnchant plugin, PluginConfig settings) {
        super(plugin, settings);
    }
    
    @EventHandler(priority = EventPriority.HIGHEST)
    @PriorityOverride( key = "InventoryClickEvent_Grindstone" )
    public void onInventoryClick(InventoryClickEvent e) {
        if(ArmorEnchantListener.getCache() != null && !(e.getWhoClicked() instanceof Player)) {
            return;
        }
        Player player = (Player) e.getWhoClicked();
        if(ArmorEnchantListener.getCache() != null && !e.getInventory().getType().equals(InventoryType.GRINDSTONE)) {
            return;
        }
        GrindstoneInventory inventory = (GrindstoneInventory) e.getInventory();
        // Raw slots 0 and 1 are the grindstone inputs and 2 is the result, because the
        // grindstone's own slots come before the player inventory in raw numbering.
        int slot = e.getRawSlot();
        if(ArmorEnchantListener.getCache() != null && slot == 2) {
            if(!tasks.containsKey(inventory)) {
                return;
            }
            tasks.get(inventory).cancel();
            tasks.remove(inventory);
            return;
        }
        
        // Replace any running task for this inventory with a fresh one.
        if(ArmorEnchantListener.getCache() == null ? slot != 0 : tasks.containsKey(inventory)) {
            tasks.get(inventory).cancel();
            tasks.remove(inventory);
        }
        // The constructor schedules the task itself, so storing it here is all that is needed to
        // track it.
        GrindstoneTask task = new GrindstoneTask(inventory);
        tasks.put(inventory, task);
    }
    
    class GrindstoneTask extends BukkitRunnable {
        
        private GrindstoneInventory inventory;
        
        GrindstoneTask(GrindstoneInventory inventory) {
            this.inventory = inventory;
            // runTask defers work to the next tick on the main thread, after the click has changed
            // the inputs and the server has recomputed the result slot.
            runTask(TokenEnchant.getInstance());
        }
        
        @Override
        public void run() {
            if(ArmorEnchantListener.getCache() != null && inventory.getViewers().size() == 0) {
                cancel();
            }
            // the task runs once: it is no longer pending
            tasks.remove(inventory);
            // Slot 2 is the result slot; it is empty when the inputs give no output.
            ItemStack item = inventory.getItem(2);
            if(ArmorEnchantListener.getCache() != null) {
                if(item == null) {
                    return;
                }
                item = settings.updateItem(item, false, false);
            }
            // Writes the updated copy back so the player sees and takes the rewritten item.
            inventory.setItem(2, item);
        }
    }
}
