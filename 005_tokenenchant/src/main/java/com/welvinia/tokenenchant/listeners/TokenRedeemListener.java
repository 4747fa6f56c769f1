/*
 * Turns token items into economy balance when a player interacts while holding one, as located by
 * ChequeFinder. With a nonzero limit, the handler sums every token stack of the held item's
 * material. It multiplies that sum by the token value, clears those slots, deposits the total and
 * sends a message formatted with the amount. With a zero limit, it sends a message, clears only
 * the first matching slot, deposits nothing and sends a second message. Both paths index the key
 * table built once at class load, and both cancel the event after scheduling an inventory refresh.
 */
package com.welvinia.tokenenchant.listeners;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.addon.economy.EconomyHandler;
import com.welvinia.tokenenchant.player.loader.event.EventKey;
import com.welvinia.tokenenchant.player.loader.ChequeFinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class TokenRedeemListener extends SignListener {
    /**
     * Filled once by the static block. Indexes 1 and 4 are message lookups, 2 and 3 are passed to
     * Config.sendMessage, and 0 is the placeholder replaced in the empty-inventory message.
     */
    private static final String[] keys;

    // decodes the message keys, chunk by chunk, from two encoded parts
    static {
        // At most five chunks fit across both parts, since count advances once per chunk.
        String[] decoded = new String[5];
        int count = 0;
        String str = "";
        int len = "".length();
        int chunkLength = 8;
        int state = -1;
        int key = 26;
        boolean lastPart = false;
        while (true) {
            state++;
            // The pre-increment of state skips the length character that precedes every chunk
            // after the first; the first chunk in each part uses the preset length.
            char[] find = str.substring(state, state + chunkLength).toCharArray();
            int offset = 0;
            do {
                int bs;
                // The mask cycles through seven constants by character position, and each is XORed
                // with the part's key before being applied.
                switch (offset % 7) {
                    case 0:
                        bs = 48;
                        break;
                    case 1:
                        bs = 13;
                        break;
                    case 2:
                        bs = 121;
                        break;
                    case 3:
                        bs = 43;
                        break;
                    case 4:
                        bs = 6;
                        break;
                    case 5:
                        bs = 77;
                        break;
                    default:
                        bs = 10;
                }
                find[offset] = (char) (find[offset] ^ (key ^ bs));
                offset++;
            } while (offset < find.length);
            decoded[count++] = new String(find).intern();
            state += chunkLength;
            // While the current part has text left, the character at state gives the next chunk's
            // length. Once the part is used up, decoding switches to the second part with its own
            // key and first length, and it stops after that part.
            if (state < len) {
                chunkLength = str.charAt(state);
            } else if (lastPart) {
                break;
            } else {
                str = "";
                len = "".length();
                chunkLength = 19;
                state = -1;
                key = 42;
                lastPart = true;
            }
        }
        keys = decoded;
    }

    public TokenRedeemListener(TokenEnchant plugin, Config config) {
        super(plugin, config);
    }

    @EventHandler(priority = EventPriority.HIGH)
    @EventKey(key = "PlayerInteractEvent_TokenItem")
    public void onPlayerInteract(PlayerInteractEvent event) {
        int limit = config.getLimit();
        // With a nonzero limit, left-clicking air and physical actions leave before the item
        // lookup.
        if (limit != 0 && event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.LEFT_CLICK_BLOCK)
            return;
        try {
            // Bukkit fires the interact event once per hand, so ignoring the off hand keeps one
            // redemption per click.
            if (event.getHand() == EquipmentSlot.OFF_HAND)
                return;
        } catch (Throwable ignored) {
            // the hand check is skipped when it fails
        }

        Player player = event.getPlayer();
        ItemStack is = ChequeFinder.findCheque(player);
        if (!settings.isToken(is))
            return;
        // Left-clicking a block while holding a token returns here, so the event is neither
        // redeemed nor cancelled.
        if (limit != 0 && event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.RIGHT_CLICK_AIR)
            return;

        // A zero limit aborts on any sign. Otherwise only signs that isTokenLine accepts are
        // skipped.
        if (limit == 0) {
            if (event.getClickedBlock() != null && event.getClickedBlock().getState() instanceof Sign)
                return;
        } else {
            Block block = event.getClickedBlock();
            if (block != null && block.getState() instanceof Sign && isTokenLine((Sign) event.getClickedBlock().getState()))
                return;
        }

        Inventory inventory = player.getInventory();
        // With a nonzero limit, a counted total below 1 sends the value-filled message and cancels
        // without paying. A zero limit sends its message here and then continues to redeem.
        if (limit == 0 || countTokens(inventory) < 1) {
            String msg = settings.getMessage(keys[1]);
            if (limit == 0) {
                Config.sendMessage(player, keys[3], msg);
            } else {
                if (null != msg && !msg.isEmpty()) {
                    msg = msg.replace(keys[0], "" + settings.getTokenValue());
                    Config.sendMessage(player, keys[3], msg);
                }
                event.setCancelled(true);
                return;
            }
        }

        // all() returns every stack of the held item's material, so the isToken check below drops
        // look-alike items.
        HashMap<Integer, ? extends ItemStack> items = inventory.all(is.getType());
        double amount = 0;
        List<Integer> slots = new ArrayList<>();
        Iterator<Integer> iter = items.keySet().iterator();
        // Amount stays 0 on this path, since nothing is deposited.
        if (limit == 0 && iter.hasNext()) {
            // only the first stack's slot is cleared
            Object first = iter.next();
            inventory.clear((Integer) first);
        } else {
            while (iter.hasNext()) {
                int slot = iter.next();
                ItemStack i = inventory.getItem(slot);
                if (i != null && settings.isToken(i)) {
                    amount += i.getAmount();
                    slots.add(slot);
                }
            }

            // Example: token stacks of 10 and 5 with a token value of 2.5 give 15 × 2.5 = 37.5.
            amount *= settings.getTokenValue();

            // Slots are cleared only after summing, so the deposit matches exactly what is
            // removed.
            for (int slot : slots) {
                inventory.clear(slot);
            }
            EconomyHandler.getInstance().deposit(player, amount);
        }

        String msg = settings.getMessage(keys[4]);
        if (limit == 0) {
            Config.sendMessage(player, keys[2], msg);
        } else if (null != msg && !msg.isEmpty()) {
            msg = plugin.getConf().formatBalance(msg, amount);
            Config.sendMessage(player, keys[2], msg);
        }

        // refresh the client's inventory on the next tick
        new BukkitRunnable() {
            @Override
            public void run() {
                player.updateInventory();
            }
        }.runTaskLater(plugin, 0L);
        event.setCancelled(true);
    }

    /**
     * With a nonzero limit, the result is the summed amount of token stacks, or 0 for none. With a
     * zero limit, it is 1 or 0 depending only on the first slot iterated.
     */
    private int countTokens(Inventory inventory) {
        int limit = config.getLimit();
        HashMap<Integer, ? extends ItemStack> items = inventory.all(settings.getTokenItem().getType());
        int count = 0;
        for (Integer slot : items.keySet()) {
            ItemStack item = inventory.getItem(slot);
            boolean token = settings.isToken(item);
            if (limit == 0) {
                return token ? 1 : 0;
            }
            if (token) {
                count += item.getAmount();
            }
        }
        return count;
    }
}
