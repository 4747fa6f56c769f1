// Stand-in for the Bukkit API's InventoryAction: what a click in an inventory does.
package org.bukkit.event.inventory;

/**
 * Only a few of Bukkit's inventory actions.
 */
public enum InventoryAction {
    PICKUP_ALL,
    PLACE_ALL,
    PLACE_SOME,
    PLACE_ONE,
    MOVE_TO_OTHER_INVENTORY,
    HOTBAR_SWAP
}
