/*
 * Redeems a token cheque when a player right-clicks with it in the main hand. The item must pass
 * the config's cheque check and have a positive value. That value is then credited to the player
 * through the plugin. A formatted confirmation is sent, one item from the stack is used up, and
 * the event is cancelled. Any other clicks, items or values leave the event untouched.
 */
package com.welvinia.tokenenchant.listeners;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.core.util.event.EventKey;
import com.welvinia.tokenenchant.player.loader.ChequeFinder;
import com.welvinia.tokenenchant.core.util.message.Messenger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractListener extends PluginContext {
  public PlayerInteractListener(TokenEnchant tokenEnchant, Config config) {
    super(tokenEnchant, config);
  }

  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = false)
  @EventKey(name = "PlayerInteractEvent_TokenCheque")
  public void onPlayerInteract(final PlayerInteractEvent event) {
    try {
      // Bukkit fires this event once for each hand, so skipping the off-hand call keeps a single
      // click from redeeming twice.
      if (event.getHand() == EquipmentSlot.OFF_HAND) {
        return;
      }
    } catch (final Throwable exception) {
      // Ignore if getHand() is not available
    }
    // Left-clicks and physical actions such as pressure plates never redeem a cheque.
    if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
      return;
    }
    final ItemStack tehItem = ChequeFinder.getHeldItem(event.getPlayer());
    if (tehItem == null) {
      return;
    }
    // Dont proceed if it is not a token item
    if (!this.config.isTokenCheque(tehItem)) {
      return;
    }
    final double tokenPoints = this.config.getChequeValue(tehItem);
    // A value of zero or less credits nothing, keeps the item and leaves the event uncancelled.
    if (tokenPoints > 0) {
      plugin.addTokens(event.getPlayer(), tokenPoints);
      // The keys go to getMessage in index order 1 then 0.
      String messageKey = messageKeys[1];
      String messageKey2 = messageKeys[0];
      final String mess = config.getMessage(messageKey, messageKey2);
      // The amount is written into the message text before it is sent.
      String format = plugin.getConf().formatAmount(mess, tokenPoints);
      Messenger.send(event.getPlayer(), format, Config.messageMode);
      // A stack of 3 becomes 2, but a single item is taken out of the inventory with removeItem.
      if (tehItem.getAmount() > 1) {
        tehItem.setAmount(tehItem.getAmount() - 1);
      } else {
        event.getPlayer().getInventory().removeItem(new ItemStack[]{tehItem});
      }
      // Cancelling stops the right-click from also placing the item or using the block.
      event.setCancelled(true);
    }
  }

  /**
   * These keys are built once, when the class loads.
   */
  private static final String[] messageKeys = decodeKeys("", 47, 105, new int[]{118, 5, 21, 4, 90, 112, 5});

  // Unpacks length-prefixed, XOR-masked entries
  private static String[] decodeKeys(String data, int firstLength, int seed, int[] keys) {
    String[] result = new String[2];
    int count = 0;
    int segmentLength = firstLength;
    int pos = -1;
    while (true) {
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
        // The character that follows a segment gives the length of the next segment.
        segmentLength = data.charAt(pos);
      } else {
        return result;
      }
    }
  }
}
