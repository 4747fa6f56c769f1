/*
 * Tests token balances set through the plug-in API against the Economy provider registered with
 * the server's services manager. It also tests how a TETokenChangeEvent listener can cancel a
 * change or replace its value, and how cheques and token items are redeemed on a right-click. Each
 * test joins its own player through the inherited server, often sets a starting balance, acts,
 * then checks getTokens. rightClick fires a PlayerInteractEvent through the plugin manager, so the
 * plug-in's own interact listener runs as it would on a real click.
 */
package com.welvinia.tokenenchant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.welvinia.tokenenchant.event.TETokenChangeEvent;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** Token balances through the Vault back end that config.yml chooses, and cheques and token items redeemed on interact. */
class TokenTest extends PluginTest {

    /** A listener of token changes that cancels them or sets another new value. */
    public static class ChangeListener implements Listener {
        /**
         * When true, every change event is cancelled, so the balance stays at its earlier value.
         */
        boolean cancel;
        /**
         * Null leaves the event's new value untouched; otherwise it replaces the value the call
         * asked for.
         */
        Double newValue;

        @EventHandler
        public void onChange(TETokenChangeEvent e) {
            e.setCancelled(cancel);
            if (newValue != null) {
                e.setNewTokenValue(newValue);
            }
        }
    }

    /**
     * Passes the item currently in the main hand, with no clicked block, as a click on air.
     */
    private static void rightClick(Player player) {
        server.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR,
                player.getInventory().getItemInMainHand(), null, EquipmentSlot.HAND));
    }

    @Test
    void balancesSetAddedRemovedInTheEconomy() {
        Player player = server.join("Vera");
        // The provider is fetched so the balance can be checked as the economy itself reports it,
        // not only through the plug-in.
        Economy economy = server.getServicesManager().getRegistration(Economy.class).getProvider();

        plugin.setTokens(player, 10);
        // 10 plus 5 gives 15, and removing 3 from that gives 12.
        assertEquals(15, plugin.addTokens(player, 5)); // each gives the new balance
        assertEquals(12, plugin.removeTokens(player, 3));
        assertEquals(12, plugin.getTokens(player));
        assertEquals(12, economy.getBalance(player));

        // setTokens replaces the balance outright, even when the new value is below the current
        // one.
        plugin.setTokens(player, 4); // a lower balance
        assertEquals(4, plugin.getTokens(player));
    }

    @Test
    void changeEventCancelledOrChangedIsHonoured() {
        Player player = server.join("Cole");
        plugin.setTokens(player, 10);
        ChangeListener listener = new ChangeListener();
        // Registered only for this test and unregistered in finally, so its cancel and value
        // settings cannot touch other tests.
        server.getPluginManager().registerEvents(listener, plugin);
        try {
            // With cancel set, setting, adding and removing all leave the balance at the earlier
            // 10.
            listener.cancel = true;
            plugin.setTokens(player, 50);
            plugin.addTokens(player, 5);
            plugin.removeTokens(player, 5);
            assertEquals(10, plugin.getTokens(player));

            listener.cancel = false;
            // The listener's value wins over the requested amount: adding 1 to 10 ends at 20, and
            // removing 1 from 20 ends at 15.
            listener.newValue = 20.0;
            plugin.addTokens(player, 1);
            assertEquals(20, plugin.getTokens(player));
            listener.newValue = 15.0;
            plugin.removeTokens(player, 1);
            assertEquals(15, plugin.getTokens(player));
        } finally {
            HandlerList.unregisterAll(listener);
        }
    }

    @Test
    void chequeRedeemedOnceOnInteract() {
        Player player = server.join("Nia");
        plugin.setTokens(player, 1);
        player.getInventory().setItemInMainHand(plugin.getConf().createTokenItem(player, 7));

        rightClick(player);
        // The balance of 1 plus the cheque's 7 gives 8, and the held cheque is used up, leaving
        // air in the hand.
        assertEquals(8, plugin.getTokens(player));
        assertSame(Material.AIR, player.getInventory().getItemInMainHand().getType());

        // The hand now holds air, so a second click redeems nothing.
        rightClick(player);
        assertEquals(8, plugin.getTokens(player));
    }

    @Test
    void tokenItemsInTheInventoryRedeemed() {
        Player player = server.join("Theo");
        ItemStack held = plugin.getConf().getTokenItem();
        held.setAmount(3);
        ItemStack other = plugin.getConf().getTokenItem();
        other.setAmount(2);
        player.getInventory().setItemInMainHand(held);
        player.getInventory().setItem(20, other);

        rightClick(player);
        // One click redeems both stacks, the 3 held and the 2 in slot 20, so 5 items times the
        // configured token value are credited.
        assertEquals(5 * plugin.getConf().getTokenValue(), plugin.getTokens(player));
        assertTrue(player.getInventory().all(held.getType()).isEmpty());
    }

    @Test
    void otherItemsAreNotRedeemed() {
        Player player = server.join("Ivo");
        plugin.setTokens(player, 2);
        // Has the token item's material but is built from scratch, so it carries none of the token
        // item's meta.
        ItemStack plain = new ItemStack(plugin.getConf().getTokenItem().getType(), 4);
        ItemStack blank = plugin.getConf().createTokenItem(player, 7);
        ItemMeta meta = blank.getItemMeta();
        // A real cheque with its lore emptied, to show that an emptied lore is enough to stop
        // redemption.
        meta.setLore(List.of());
        blank.setItemMeta(meta);

        for (ItemStack item : new ItemStack[]{plain, blank}) {
            player.getInventory().setItemInMainHand(item);
            rightClick(player);
            assertEquals(2, plugin.getTokens(player));
            // The same stack object is still held, so neither item was consumed or replaced.
            assertSame(item, player.getInventory().getItemInMainHand());
        }
    }
}
