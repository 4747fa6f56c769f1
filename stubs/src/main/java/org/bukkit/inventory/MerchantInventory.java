// Stand-in for the Bukkit API's MerchantInventory: a villager trade's two payment slots (0, 1) and its result (2).
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/**
 * Bukkit's MerchantInventory also gives the merchant and the selected trade.
 */
public class MerchantInventory extends Inventory {
    public MerchantInventory() {
        super(InventoryType.MERCHANT, 3);
    }
}
