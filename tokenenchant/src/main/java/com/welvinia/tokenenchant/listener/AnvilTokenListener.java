/*
 * Tracks anvil preparation and result pickup, keeping one CombineTask per anvil in the inherited
 * activeTasks map. When the server prepares an anvil result, the MONITOR handler cancels and
 * removes any task stored for that inventory. If a player is viewing, it then stores a new
 * CombineTask built with the prepared result. A click on the output slot cancels the vanilla take,
 * clears the inputs and gives the result to the clicker, dropping whatever does not fit. A static
 * initialiser builds the debug log line once, when the class loads.
 */
package com.welvinia.tokenenchant.listener;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.event.listener.PriorityOverride;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class AnvilTokenListener extends AnvilEnchantListener {
    /**
     * Set once by the static block; onPrepareAnvil logs it only while debug mode is on.
     */
    private static final String debugMessage;

    static {
        // The message is stored XOR-encoded.
        char[] chars = "".toCharArray();
        // Each character is XORed with 116 XOR a key picked by its index modulo 7, so the key
        // sequence repeats every seven characters.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 38;
                    break;
                case 4:
                    key = 118;
                    break;
                case 5:
                    key = 61;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (116 ^ key));
        }
        debugMessage = new String(chars).intern();
    }

    public AnvilTokenListener(TokenEnchant ench, PluginConfig config) {
        super(ench, config);
    }

    /**
     * MONITOR with ignoreCancelled runs this last and skips events another handler cancelled; it
     * only reads the prepared result and never changes it.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    @PriorityOverride(key = "PrepareAnvilEvent")
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        // Log the event when debugging.
        if (TokenEnchant.debug()) {
            TokenEnchant.LOGGER.info(debugMessage);
        }
        AnvilInventory inv = event.getInventory();
        Player player = null;
        // Only the first Player among the viewers is used; non-player viewers are skipped.
        for (HumanEntity e : event.getViewers()) {
            if (e instanceof Player) {
                player = (Player) e;
                break;
            }
        }
        // The old task is cancelled even when no player is found, so an anvil with no player
        // viewer is left with no task.
        if (activeTasks.containsKey(inv)) {
            activeTasks.get(inv).cancel();
            activeTasks.remove(inv);
        }
        if (player != null) {
            // The result is captured as prepared at this moment and passed to the new task.
            CombineTask task = new CombineTask(inv, player.getUniqueId(), event.getResult());
            activeTasks.put(inv, task);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    @PriorityOverride(key = "InventoryClickEvent_Anvil")
    public void onInventoryClick(InventoryClickEvent event) {
        HumanEntity ent = event.getWhoClicked();
        if (!(ent instanceof Player)) {
            return;
        }
        Player player = (Player) event.getWhoClicked();
        Inventory inv = event.getInventory();
        if (!inv.getType().equals(InventoryType.ANVIL)) {
            return;
        }
        AnvilInventory anvil = (AnvilInventory) inv;
        int raw = event.getRawSlot();
        // Only the output slot is handled here; clicks on other slots pass through without
        // starting a task.
        if (raw == 2) {
            ItemStack result = anvil.getItem(event.getRawSlot());
            ItemStack i1 = anvil.getItem(0);
            ItemStack i2 = anvil.getItem(1);
            // An empty output slot leaves the click to proceed normally.
            if (result == null) {
                return;
            }
            // The result is handed over here, not by the usual take.
            event.setCancelled(true);
            // The result was taken, remove the input items.
            anvil.setItem(0, null);
            // Same rule as slot 0's clearing: slot 1 is emptied only for a matching material or an
            // enchanted book, so a repair material of another type stays in place.
            if (i2 != null) {
                if (i1.getType().equals(i2.getType())
                        || i2.getType() == Material.ENCHANTED_BOOK) {
                    anvil.setItem(1, null);
                }
            }
            // Deliver the made item to the player, or drop it.
            Map<Integer, ItemStack> remaining = player.getInventory().addItem(result);
            // addItem returns the stacks that did not fit. For example, with a full inventory it
            // returns one entry, and that stack is dropped at the player's location instead of
            // being lost.
            if (remaining.size() > 0) {
                for (ItemStack item : remaining.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), item);
                }
            }
        }
    }
}
