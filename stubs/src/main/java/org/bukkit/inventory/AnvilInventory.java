// Stand-in for the Bukkit API's AnvilInventory: an anvil's two input slots (0, 1) and its result slot (2).
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/**
 * Bukkit's AnvilInventory is an interface that also gives the repair cost and rename text.
 */
public class AnvilInventory extends Inventory {
    public AnvilInventory() {
        super(InventoryType.ANVIL, 3);
    }
}
