// Stand-in for the Bukkit API's InventoryEvent: something done in an open inventory window.
package org.bukkit.event.inventory;

import java.util.List;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {
    protected final InventoryView view;

    public InventoryEvent(InventoryView view) {
        this.view = view;
    }

    public InventoryView getView() {
        return view;
    }

    /** The top inventory of the window. */
    public Inventory getInventory() {
        return view.getTopInventory();
    }

    public List<HumanEntity> getViewers() {
        return view.getTopInventory().getViewers();
    }
}
