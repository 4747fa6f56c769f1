// Stand-in for the Bukkit API's GrindstoneInventory: a grindstone's two input slots (0, 1) and its result slot (2).
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/**
 * Bukkit's GrindstoneInventory is an interface, not a class.
 */
public class GrindstoneInventory extends Inventory {
    public GrindstoneInventory() {
        super(InventoryType.GRINDSTONE, 3);
    }
}
