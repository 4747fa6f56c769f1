/*
 * Stops a player from taking the output of a crafting grid, workbench or villager trade when any
 * input slot holds an item that the config reports as custom-enchanted, and sends them a
 * configured message instead. Only clicks on the result slot of the view's top inventory are
 * checked. Each inventory type has its own input slot range. The message lookup keys come from
 * decodeKeys once, when the class loads.
 */
package com.welvinia.tokenenchant.listeners;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.core.util.event.EventKey;
import com.welvinia.tokenenchant.core.util.message.Messenger;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickListener extends PluginContext {
  public InventoryClickListener(TokenEnchant tokenEnchant, Config config) {
    super(tokenEnchant, config);
  }

  @EventHandler(priority = EventPriority.MONITOR)
  @EventKey(name = "InventoryClickEvent_StopCrafting")
  public void onInventoryClick(final InventoryClickEvent event) {
    // The clicker is cast straight to Player, so this code expects every clicker to be a player.
    Player player = (Player) event.getWhoClicked();
    // Prevent usage of custom enchanted items as crafting material
    final Inventory clickedInventory = event.getClickedInventory();
    if (clickedInventory == null) {
      return;
    }
    final int slot = event.getRawSlot();
    // For the top inventory, the raw slot and the converted slot are equal. Clicks in the player's
    // own lower inventory give a different number and are ignored here.
    final int convertSlot = event.getView().convertSlot(slot);
    if (slot != convertSlot) {
      return;
    }
    boolean stop = false;
    switch (clickedInventory.getType()) {
      case CRAFTING:
        // Result slot of the player's crafting grid
        if (slot == 0) {
          // The player's own 2x2 grid keeps its inputs in slots 1 to 4.
          for (int i = 1; i < 5; i++) {
            final ItemStack itemStack = clickedInventory.getItem(i);
            if (itemStack != null && super.config.hasCustomEnchant(itemStack)) {
              stop = true;
              break;
            }
          }
        }
        break;
      case WORKBENCH:
        // Stop player from using custom enchants as crafting ingredients
        if (slot == 0) {
          // The workbench 3x3 grid keeps its inputs in slots 1 to 9.
          for (int i = 1; i < 10; i++) {
            final ItemStack itemStack = clickedInventory.getItem(i);

            if (itemStack == null) {
              continue;
            }
            if (super.config.hasCustomEnchant(itemStack)) {
              stop = true;
              break;
            }
          }
        }
        break;
      case MERCHANT:
        // Result slot of the trade
        if (slot == 2) {
          // A trade takes inputs from slots 0 and 1 and shows its result in slot 2.
          for (int i = 0; i < 2; i++) {
            final ItemStack item = clickedInventory.getItem(i);

            if (item == null) {
              continue;
            }
            if (super.config.hasCustomEnchant(item)) {
              stop = true;
              break;
            }
          }
        }
        break;
    }
    if (stop) {
      // Cancelling the click keeps the result item from leaving the slot. The message is sent only
      // once per blocked click, because each loop breaks at the first match.
      event.setCancelled(true);
      Messenger.send(
          player,
          super.config.getMessage(InventoryClickListener.messageKeys[0], InventoryClickListener.messageKeys[1]),
          Config.messageMode
      );
    }
  }

  /**
   * These keys are built once and passed to getMessage in index order 0 then 1.
   */
  private static final String[] messageKeys = decodeKeys("", 18, 89, new int[]{8, 5, 52, 47, 91, 64, 62});

  // Unpacks length-prefixed, XOR-masked entries
  private static String[] decodeKeys(String data, int firstLength, int seed, int[] keys) {
    String[] result = new String[2];
    int count = 0;
    int segmentLength = firstLength;
    int pos = -1;
    while (true) {
      // pos starts at -1, so the first segment begins at index 0. Later increments skip the length
      // character that was just read.
      pos++;
      char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
      int j = 0;
      do {
        // Each character is XORed with the seed combined with a key entry, and the key index
        // repeats every 7 characters.
        chars[j] = (char) (chars[j] ^ (seed ^ keys[j % 7]));
        j++;
      } while (j < chars.length);
      result[count++] = new String(chars).intern();
      if ((pos += segmentLength) < data.length()) {
        // The character that follows a segment gives the length of the next segment. The result
        // array holds 2 entries.
        segmentLength = data.charAt(pos);
      } else {
        return result;
      }
    }
  }
}
