/*
 * Redeems a cheque item when a player right-clicks with the main hand. The cheque comes from
 * ChequeItems and must pass config.isCheque. Its configured value is credited through the plugin,
 * a formatted message is sent, one item is taken from the stack and the event is cancelled. The
 * static block fills keys through unpack and unmask when the class loads, so all three entries are
 * set before any handler runs.
 */
package com.welvinia.tokenenchant.listener;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.event2.EventAlias;
import com.welvinia.tokenenchant.player.offline.ChequeItems;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class ChequeRedeemListener extends SignListener {

    /**
     * Seven-entry table cycled by character index in unmask, each entry combined with the call's
     * key by XOR.
     */
    private static final int[] MASK = {98, 108, 43, 99, 53, 53, 125};

    private final static String[] keys;

    static {
        // Three slots to match the three entries read by the handler; unpack writes from index 0.
        final String[] strings = new String[3];
        unpack("", 15, 11, strings, 0);
        keys = strings;
    }

    public ChequeRedeemListener(final TokenEnchant plugin, final Config config) {
        super(plugin, config);
    }

    // The first piece has the given length; every later piece is preceded by a char holding its length.
    private static int unpack(final String packed, int length, final int key,
                              final String[] out, int count) {
        int pos = 0;
        while (true) {
            // count is post-incremented, so the returned value is the index just past the last
            // piece written, and out must have room for every piece.
            out[count++] = unmask(packed.substring(pos, pos + length), key);
            pos += length;
            if (pos >= packed.length())
                return count;
            // The length prefix is the char's numeric value, not a digit string.
            length = packed.charAt(pos);
            pos++;
        }
    }

    private static String unmask(final String piece, final int key) {
        final char[] chars = piece.toCharArray();
        int i = 0;
        do {
            // XOR with the same key and mask restores the input, so the mask and key used here
            // must match the ones used to build packed.
            chars[i] = (char) (chars[i] ^ (key ^ MASK[i % 7]));
            i++;
        } while (i < chars.length);
        // Interning lets equal results share one string instance.
        return new String(chars).intern();
    }

    @EventHandler(priority=EventPriority.NORMAL, ignoreCancelled = false)
    @EventAlias(key = "PlayerInteractEvent_TokenCheque")
    public void onPlayerInteract(final PlayerInteractEvent event) {

        // Returning on OFF_HAND means a click reported once per hand credits only once; anything
        // thrown by getHand is swallowed and the event is handled as main hand.
        try {
            if(event.getHand() == EquipmentSlot.OFF_HAND)
                return;
        } catch (final Throwable ignored) {
        }

        if (!(event.getAction() == Action.RIGHT_CLICK_AIR ||
              event.getAction() == Action.RIGHT_CLICK_BLOCK))
            return;

        final ItemStack tc = ChequeItems.getCheque(event.getPlayer());

        if (tc == null) return;

        // A non-cheque item, or no item at all, leaves the event uncancelled and untouched.
        if (!config.isCheque(tc)) return;

        final double tokens = config.chequeValue(tc);

        // A value of zero or less credits nothing, keeps the item and does not cancel.
        if (tokens > 0) {

            final Player player = event.getPlayer();

            plugin.addTokens(player, tokens);

            Config.sendMessage(player, keys[1],
                    plugin.getConf()
                            .format(
                                config.getMessage(keys[0], keys[2]),
                                tokens)
            );

            // A stack of several cheques loses one; a single cheque is removed from the inventory
            // instead.
            if (tc.getAmount() > 1)
                tc.setAmount(tc.getAmount() - 1);
            else
                player.getInventory().removeItem(tc);

            // Cancelling only after a successful redeem keeps the click from also doing its normal
            // action.
            event.setCancelled(true);
        }
    }
}
