/*
 * Handles clicks in anvil inventories that players have open. It takes over collection of the
 * result and restarts combine work for any other click. A click on raw slot 2 with an item there
 * cancels the normal take, clears the inputs, adds the result to the clicker's inventory and
 * cancels the anvil's pending task. Any other click replaces the anvil's entry in the inherited
 * activeTasks map with a fresh CombineTask.
 */
package com.welvinia.tokenenchant.listener;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.event.listener.PriorityOverride;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class AnvilClickListener extends AnvilEnchantListener {
    public AnvilClickListener(TokenEnchant ench, PluginConfig config) {
        super(ench, config);
    }

    /**
     * HIGHEST runs this handler after lower-priority handlers, so its cancel and slot changes come
     * last among them.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    @PriorityOverride(key = "InventoryClickEvent_Anvil")
    public void onInventoryClick(InventoryClickEvent event) {
        HumanEntity ent = event.getWhoClicked();
        if (!(ent instanceof Player)) {
            return;
        }
        Player player = (Player) event.getWhoClicked();
        Inventory inv = event.getInventory();
        if (!inv.getType().equals(InventoryType.ANVIL)) {
            return;
        }
        AnvilInventory anvil = (AnvilInventory) inv;
        int raw = event.getRawSlot();
        // Raw slot 2 is the anvil output, and raw 0 and 1 are the inputs, so clicks on the inputs
        // or the player's own inventory (raw above 2) go to the else branch.
        if (raw == 2) {
            ItemStack result = anvil.getItem(event.getRawSlot());
            ItemStack i1 = anvil.getItem(0);
            ItemStack i2 = anvil.getItem(1);
            if (result != null) {
                // The result was taken, remove the input items.
                if (playerEnchants.containsKey(i1)) {
                    playerEnchants.remove(i1);
                }
                anvil.setItem(0, null);
                if (i2 != null) {
                    // The second input is consumed only when it is the same material as the first
                    // input or an enchanted book. Sword plus sword and sword plus book clear both
                    // slots; sword plus another material leaves slot 1 untouched.
                    if (i1.getType().equals(i2.getType())
                            || i2.getType() == Material.ENCHANTED_BOOK) {
                        anvil.setItem(1, null);
                    }
                }
                // Deliver the made item to the player, instead of the usual take.
                event.setCancelled(true);
                player.getInventory().addItem(result);
            }
            // If a task is running, cancel it.
            if (activeTasks.containsKey(anvil)) {
                activeTasks.get(anvil).cancel();
                activeTasks.remove(anvil);
            }
        } else {
            // Cancelling and removing before the put keeps a single CombineTask per anvil in
            // activeTasks.
            if (activeTasks.containsKey(anvil)) {
                activeTasks.get(anvil).cancel();
                activeTasks.remove(anvil);
            }
            // Null is passed as the third argument here, while the prepare handler passes
            // event.getResult().
            CombineTask task = new CombineTask(anvil, player.getUniqueId(), null);
            activeTasks.put(anvil, task);
        }
    }
}
