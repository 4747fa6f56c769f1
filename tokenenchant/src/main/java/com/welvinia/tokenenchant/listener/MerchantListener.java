/*
 * When a merchant inventory opens, this runs at the lowest priority, ahead of other handlers, and
 * passes each slot's item through config.updateItem with both flags true, writing every result
 * back into the same slot.
 */
package com.welvinia.tokenenchant.listener;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.event.listener.PriorityOverride;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.MerchantInventory;

public class MerchantListener extends BaseListener
{
    public MerchantListener(final TokenEnchant plugin, final PluginConfig config)
    {
        super(plugin, config);
    }

    @PriorityOverride(key = "InventoryOpenEvent")
    @EventHandler(priority = EventPriority.LOWEST)
    public void onMerchantOpen(InventoryOpenEvent event)
    {
        if (!event.getInventory().getType().equals(InventoryType.MERCHANT))
            return;

        MerchantInventory inventory = (MerchantInventory)event.getInventory();
        // getSize bounds the loop, so empty slots are passed to updateItem as well.
        for (int slot = 0; slot < inventory.getSize(); slot++)
            inventory.setItem(slot, config.updateItem(inventory.getItem(slot), true, true));
    }

}
