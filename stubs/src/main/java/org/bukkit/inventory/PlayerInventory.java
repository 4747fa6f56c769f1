// Stand-in for the Bukkit API's PlayerInventory: 36 storage slots (0-8 the hotbar), then boots, leggings,
// chestplate and helmet (36-39), then the off hand (40); the held slot is one of the hotbar's.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {
    private static final int STORAGE = 36;
    private static final int OFF_HAND = 40;

    /**
     * Never set here, so the held slot stays 0; Bukkit's has setHeldItemSlot.
     */
    private int heldItemSlot;

    public PlayerInventory() {
        super(InventoryType.PLAYER, 41);
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOfRange(slots, 0, STORAGE);
    }

    /** Boots, leggings, chestplate, helmet. */
    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(slots, STORAGE, OFF_HAND);
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    /** The held item; an empty hand gives air, never null. */
    public ItemStack getItemInMainHand() {
        return orAir(getItem(heldItemSlot));
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    public ItemStack getItemInOffHand() {
        return orAir(getItem(OFF_HAND));
    }

    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }
}
