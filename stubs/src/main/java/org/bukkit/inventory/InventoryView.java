// Stand-in for the Bukkit API's InventoryView: an open inventory window, the top inventory over the player's own,
// numbered by raw slots (the top's first, then the player's storage from slot 9, then the hotbar).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final Inventory top;
    private final HumanEntity player;

    /** Opens the top inventory for the player, who becomes one of its viewers. */
    public InventoryView(Inventory top, HumanEntity player) {
        this.top = top;
        this.player = player;
        top.getViewers().add(player);
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    public HumanEntity getPlayer() {
        return player;
    }

    /** The inventory a raw slot is in; null outside the window. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= top.getSize() + 36) {
            return null;
        }
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    /** The slot, in its own inventory, of a raw slot. */
    public int convertSlot(int rawSlot) {
        // The top inventory's slots are always taken as they are, whatever its type; Bukkit's
        // convertSlot maps a player's crafting view (grid and armour) specially.
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int slot = rawSlot - top.getSize();
        return slot >= 27 ? slot - 27 : slot + 9;
    }
}
