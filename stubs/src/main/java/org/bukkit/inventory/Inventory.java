// Stand-in for the Bukkit API's Inventory: numbered slots holding item stacks (null for an empty slot), and its viewers.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class Inventory implements Iterable<ItemStack> {
    private final InventoryType type;
    protected final ItemStack[] slots;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(InventoryType type, int size) {
        this.type = type;
        this.slots = new ItemStack[size];
    }

    public InventoryType getType() {
        return type;
    }

    public int getSize() {
        return slots.length;
    }

    /** Those who have the inventory open; the list itself. */
    public List<HumanEntity> getViewers() {
        return viewers;
    }

    public ItemStack getItem(int index) {
        return slots[index];
    }

    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType() == Material.AIR ? null : item;
    }

    public void clear(int index) {
        slots[index] = null;
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    public void setContents(ItemStack[] items) {
        // Items past the inventory's size are silently dropped here, while Bukkit's setContents
        // throws IllegalArgumentException for an array longer than the inventory.
        for (int i = 0; i < slots.length; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    /** The slots that items are put in and taken from (all of them, but for a player's inventory). */
    public ItemStack[] getStorageContents() {
        return getContents();
    }

    private int storageSize() {
        return getStorageContents().length;
    }

    /**
     * Puts the items in, first onto stacks of the same item, then into empty slots; what does not fit is
     * returned by the index of its argument.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int amount = item.getAmount();
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                if (item.isSimilar(slots[s])) {
                    int moved = Math.min(amount, item.getMaxStackSize() - slots[s].getAmount());
                    if (moved > 0) {
                        slots[s].setAmount(slots[s].getAmount() + moved);
                        amount -= moved;
                    }
                }
            }
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                if (slots[s] == null) {
                    ItemStack stack = item.clone();
                    stack.setAmount(Math.min(amount, item.getMaxStackSize()));
                    slots[s] = stack;
                    amount -= stack.getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    /** Takes the items out of the stacks of the same item; what was not found is returned by argument index. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int amount = item.getAmount();
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                if (item.isSimilar(slots[s])) {
                    int taken = Math.min(amount, slots[s].getAmount());
                    slots[s].setAmount(slots[s].getAmount() - taken);
                    if (slots[s].getAmount() <= 0) {
                        slots[s] = null;
                    }
                    amount -= taken;
                }
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    /** The stacks of that material, by slot. */
    public HashMap<Integer, ? extends ItemStack> all(Material material) {
        HashMap<Integer, ItemStack> found = new HashMap<>();
        for (int s = 0; s < slots.length; s++) {
            if (slots[s] != null && slots[s].getType() == material) {
                found.put(s, slots[s]);
            }
        }
        return found;
    }

    @Override
    public Iterator<ItemStack> iterator() {
        // Walks a copy of the slots taken at this call, so later changes are not seen and nothing
        // can be set through it, unlike Bukkit's ListIterator, which works on the live inventory.
        return Arrays.asList(getContents()).iterator();
    }
}
