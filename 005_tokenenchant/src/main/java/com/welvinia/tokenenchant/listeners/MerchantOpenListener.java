/*
 * Watches inventory openings at LOWEST priority, narrows them to merchant trading inventories and
 * casts the opened inventory to MerchantInventory. The handler is tagged with EventPriorityHandler
 * instead of the EventKey annotation that the other listeners use.
 */
package com.welvinia.tokenenchant.listeners;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.event.EventPriorityHandler;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.MerchantInventory;

public class MerchantOpenListener extends PluginContext  {

    public MerchantOpenListener(TokenEnchant enchant, Config config) { super(enchant, config); }
    
    /**
     * InventoryOpenEvent
     * 
     * USES SPIGOT-API EVENT PRIORITY: LOWEST
     *
     * @param event
     */
    @EventHandler(priority = EventPriority.LOWEST)
    @EventPriorityHandler(key="InventoryOpenEvent")
    public void onInventoryOpen(InventoryOpenEvent event)
    {
        // When the counter is zero, opening any non-merchant inventory returns here. In that case
        // the cast below only ever sees merchant inventories.
        int counter = EnchantEffectListener.getCounter();
        Inventory inventory = event.getInventory();
        // the inventory type is only checked while the counter is zero
        if (counter == 0)
        {
            if (!inventory.getType().equals(InventoryType.MERCHANT))
            {
                return;
            }
            inventory = event.getInventory();
        }
        MerchantInventory merchantInventory = (MerchantInventory) inventory;
    }

}
