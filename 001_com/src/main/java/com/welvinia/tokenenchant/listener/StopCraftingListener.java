/*
 * Stops a player from taking a crafted or traded result while any ingredient slot holds an item
 * the config marks as blocked. The click handler checks which inventory type was clicked and
 * whether the click hit its result slot. It then scans that inventory's input slots through
 * config.isCraftingBlocked, and on a match cancels the click and sends the player a configured
 * message. The message key, the default text and the first argument to Config.sendMessage come
 * from a three-entry string array that the static initializer fills once.
 */
package com.welvinia.tokenenchant.listener;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.event2.EventAlias;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class StopCraftingListener extends SignListener {

    public StopCraftingListener(TokenEnchant plugin, Config config) {
        super(plugin, config);
    }

    /**
     * Cancels taking the result of a crafting grid, workbench or merchant
     * trade when one of its ingredients is a blocked item.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    @EventAlias(key = "InventoryClickEvent_StopCrafting")
    public void onInventoryClick(InventoryClickEvent clickEvent) {
        // The clicker is cast straight to Player; the player is used only for the message at the
        // end.
        Player player = (Player) clickEvent.getWhoClicked();

        boolean found = false;
        Inventory inventory = clickEvent.getClickedInventory();
        if (inventory != null) {
            int rawSlot = clickEvent.getRawSlot();
            InventoryView view = clickEvent.getView();

            // Equal for slots of the top inventory, whose raw and local numbers match; the slot
            // numbers checked below are local numbers.
            boolean result = (rawSlot == view.convertSlot(rawSlot));

            if (result) {
                switch (inventory.getType()) {
                    case CRAFTING:
                        // In the 2x2 player grid, slot 0 is the result and slots 1 to 4 are the
                        // ingredients.
                        if (rawSlot == 0) {

                            for (int i = 1; i < 5; i++) {
                                ItemStack current = inventory.getItem(i);
                                if (current != null) {
                                    if (config.isCraftingBlocked(current)) {
                                        // found is never reset, so one blocked ingredient is
                                        // enough; later slots are still checked but cannot change
                                        // the outcome.
                                        found = true;
                                    }
                                }
                            }
                        }
                        break;
                    case WORKBENCH:
                        // A workbench result is slot 0 and its 3x3 grid is slots 1 to 9, hence the
                        // bound of 10.
                        if (rawSlot == 0) {
                            for (int i = 1; i < 10; i++) {
                                ItemStack current = inventory.getItem(i);
                                if (current != null) {
                                    if (config.isCraftingBlocked(current)) {
                                        found = true;
                                    }
                                }
                            }
                        }
                        break;
                    case MERCHANT:
                        // A merchant's output is slot 2; slots 0 and 1 hold the two items offered
                        // in payment.
                        if (rawSlot == 2) {
                            for(int i = 0; i < 2 ; i++) {
                                ItemStack current = inventory.getItem(i);
                                if (current != null) {
                                    if (config.isCraftingBlocked(current)) {
                                        found = true;
                                    }
                                }
                            }
                        }
                }
            }

        }

        if (found) {
            // Cancelling the click stops the result from being taken.
            clickEvent.setCancelled(true);
            // The configured text is looked up under messages[2], with messages[1] passed as the
            // default.
            String message = config.getString(messages[2], messages[1]);
            Config.sendMessage(player, messages[0], message);
        }
    }

    /**
     * The static initializer below fills this once; onInventoryClick reads entries 0 to 2, so it
     * must hold at least three.
     */
    private static final String[] messages;

    // Decodes the obfuscated string table.
    static {
        String[] decoded = new String[3];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int chunkLength = '\u0012';
        int offset = -1;
        while (true) {
            offset++;
            // Each pass takes chunkLength chars after the current offset; the char right after a
            // chunk gives the next chunk's length, and the offset++ at the top of the loop skips
            // that char.
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 104;
                        break;
                    case 1:
                        key = 9;
                        break;
                    case 2:
                        key = 94;
                        break;
                    case 3:
                        key = 47;
                        break;
                    case 4:
                        key = 50;
                        break;
                    case 5:
                        key = 29;
                        break;
                    default:
                        key = 58;
                        break;
                }
                // Each char is XORed with 39 combined with a key that repeats every seven
                // positions.
                chars[index] = (char) (chars[index] ^ (39 ^ key));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset >= encodedLength) {
                break;
            }
            chunkLength = encoded.charAt(offset);
        }
        messages = decoded;
    }
}
