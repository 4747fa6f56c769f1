// Stand-in for the Bukkit API's InventoryType: the kinds of inventory, and the kinds of slot in a window.
package org.bukkit.event.inventory;

/**
 * Fewer constants than Bukkit's InventoryType and its SlotType.
 */
public enum InventoryType {
    PLAYER,
    CRAFTING,
    WORKBENCH,
    ANVIL,
    GRINDSTONE,
    MERCHANT;

    public enum SlotType {
        CONTAINER,
        ARMOR,
        RESULT
    }
}
