/*
 * Reacts to clicks in anvil inventories at HIGHEST priority by replacing the pending
 * AnvilUpdateTask for that anvil with a new one. The new task gets no prepare event, the clicking
 * player's UUID and the item currently in slot 2, which is the anvil's result slot. Tasks are kept
 * in the inherited activeTasks map, keyed by the anvil inventory, the same way
 * AnvilPrepareListener keys the tasks it builds on PrepareAnvilEvent.
 */
package com.welvinia.tokenenchant.listeners;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.core.util.annotation.EventKey;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;

public class AnvilClickListener extends AnvilEnchantListener {

    public AnvilClickListener(TokenEnchant enchant, Config config) { super(enchant, config); }

    /**
     * InventoryClickEvent
     * 
     * USES SPIGOT-API EVENT PRIORITY: HIGHEST
     *
     * @param event
     */
    @Override
    @EventHandler(priority = EventPriority.HIGHEST)
    @EventKey(key="InventoryClickEvent_Anvil")
    public void onInventoryClick(InventoryClickEvent event)
    {
        // The counter from EnchantEffectListener gates the type checks below. When it is zero, a
        // click by a non-player or in a non-anvil inventory ends the handler before either cast
        // runs.
        int counter = EnchantEffectListener.getCounter();
        HumanEntity whoClicked = event.getWhoClicked();
        // the clicker and inventory types are only checked while the counter is zero
        if (counter == 0)
        {
            if (!(whoClicked instanceof Player))
            {
                return;
            }
            whoClicked = event.getWhoClicked();
        }
        Player player = (Player) whoClicked;
        Inventory eventInventory = event.getInventory();
        if (counter == 0)
        {
            if (!eventInventory.getType().equals(InventoryType.ANVIL))
            {
                return;
            }
            eventInventory = event.getInventory();
        }
        AnvilInventory inventory = (AnvilInventory) eventInventory;
        int slot = event.getRawSlot();
        // Cancelling and removing the earlier task before the put leaves one task per anvil in the
        // map, so a stale task cannot run alongside the new one.
        if (counter != 0 || activeTasks.containsKey(inventory))
        {
            activeTasks.get(inventory).cancel();
            activeTasks.remove(inventory);
        }
        AnvilUpdateTask task = new AnvilUpdateTask(null, inventory, player.getUniqueId(), inventory.getItem(2));
        activeTasks.put(inventory, task);
    }
    
}
