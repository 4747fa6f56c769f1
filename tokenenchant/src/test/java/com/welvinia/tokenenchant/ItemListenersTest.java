/*
 * Drives the item listeners with simulated inventory, crafting and explosion events and checks
 * what players, inventories and the world end up with. Helpers build Glow items from the current
 * handler and fire left clicks. The anvil check runs merges under each merge mode and restores the
 * static default afterwards. Several checks step the scheduler, because the listeners finish their
 * work on a later tick.
 */
package com.welvinia.tokenenchant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.event.TEBlockExplodeEvent;
import com.welvinia.tokenenchant.listener.GrindstoneListener;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.GrindstoneInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantInventory;
import org.junit.jupiter.api.Test;

/** The anvil, grindstone, merchant, crafting and explode-drop listeners the start registers. */
class ItemListenersTest extends PluginTest {

    private static Enchantment glow() {
        // Read from PluginConfig on each call, so it follows whichever handler is current after a
        // reload in another test.
        return PluginConfig.getInstance().getHandler("Glow").getEnchantment();
    }

    private static ItemStack withGlow(Material material, int level) {
        ItemStack item = new ItemStack(material);
        // The unsafe add skips level and item limits, so any level fits on a book or tool.
        item.addUnsafeEnchantment(glow(), level);
        return item;
    }

    private static InventoryClickEvent click(InventoryView view, int rawSlot) {
        InventoryClickEvent event = new InventoryClickEvent(view, InventoryType.SlotType.CONTAINER, rawSlot,
                ClickType.LEFT, InventoryAction.PICKUP_ALL);
        // Returned so callers can see whether a listener cancelled the click.
        server.getPluginManager().callEvent(event);
        return event;
    }

    /** Two books with Glow at these levels combined in an anvil: the Glow level of what the player takes, 0 for nothing. */
    private static int anvilMerge(String name, int first, int second) {
        Player player = server.join(name);
        AnvilInventory anvil = new AnvilInventory();
        InventoryView view = new InventoryView(anvil, player);
        server.getPluginManager().callEvent(new InventoryOpenEvent(view));
        anvil.setItem(0, withGlow(Material.ENCHANTED_BOOK, first));
        anvil.setItem(1, withGlow(Material.ENCHANTED_BOOK, second));
        // Clicking the second input lets the listener compute a result; the tick runs any
        // scheduled placement before slot 2 is taken.
        click(view, 1);
        server.getScheduler().tick();
        InventoryClickEvent take = click(view, 2);
        // the server counts as older than 1.13: the levels go back on the items when the anvil closes
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));

        // The handed-over result lands in the player's first slot; null means nothing was given.
        ItemStack taken = player.getInventory().getItem(0);
        // the inputs go only with a result taken; the plug-in hands it over, so the usual take must not
        assertEquals(taken == null, anvil.getItem(0) != null);
        assertEquals(taken != null, take.isCancelled());
        // Returns 0 when nothing was taken, which the MAX case with equal levels expects.
        return taken == null ? 0 : taken.getEnchantmentLevel(glow());
    }

    @Test
    void anvilMergesCustomLevelsByTheMergeMode() {
        // VANILLA mode: two level-1 books give level 2.
        assertEquals(2, anvilMerge("Smith", 1, 1));
        try {
            PluginConfig.defaultMergeMode = CEHandler.MergeMode.ADD;
            // ADD sums the levels: 2 + 1 = 3.
            assertEquals(3, anvilMerge("Adder", 2, 1));
            // MAX keeps the higher level: equal levels improve nothing, so there is no result
            PluginConfig.defaultMergeMode = CEHandler.MergeMode.MAX;
            assertEquals(0, anvilMerge("Keeper", 1, 1));
            // MAX of 1 and 2 gives 2, which improves the first input, so a result exists.
            assertEquals(2, anvilMerge("Raiser", 1, 2));
        } finally {
            // The finally block restores the static default so later tests see VANILLA even when
            // an assertion fails.
            PluginConfig.defaultMergeMode = CEHandler.MergeMode.VANILLA;
        }
    }

    @Test
    void grindstoneResultRefreshed() throws ReflectiveOperationException {
        Player player = server.join("Grinder");
        GrindstoneInventory grindstone = new GrindstoneInventory();
        InventoryView view = new InventoryView(grindstone, player);
        // The item sits in the result slot; clicking an input slot prompts the refresh.
        grindstone.setItem(2, withGlow(Material.DIAMOND_SWORD, 2));
        click(view, 0);
        server.getScheduler().tick();
        // Lore on the result shows the refresh ran on the tick.
        assertTrue(grindstone.getItem(2).getItemMeta().hasLore());
        // the refresh has run while the player still looks: no pending task is kept for the grindstone
        Field tasks = GrindstoneListener.class.getDeclaredField("tasks");
        tasks.setAccessible(true);
        // The private static map is read by reflection; empty means the task was removed after
        // running.
        assertTrue(((Map<?, ?>) tasks.get(null)).isEmpty());
    }

    @Test
    void merchantItemsRefreshedOnOpen() {
        MerchantInventory merchant = new MerchantInventory();
        merchant.setItem(2, withGlow(Material.DIAMOND_SWORD, 1));
        // The open event alone refreshes the trade items, with no click or tick.
        server.getPluginManager().callEvent(new InventoryOpenEvent(new InventoryView(merchant, server.join("Trader"))));
        assertTrue(merchant.getItem(2).getItemMeta().hasLore());
    }

    @Test
    void craftingWithEnchantedItemCancelled() {
        Player player = server.join("Crafter");
        // A workbench grid whose raw slot 0 is the result slot.
        Inventory grid = new Inventory(InventoryType.WORKBENCH, 10);
        grid.setItem(0, new ItemStack(Material.DIRT));
        grid.setItem(1, withGlow(Material.DIAMOND_SWORD, 1));
        InventoryClickEvent take = new InventoryClickEvent(new InventoryView(grid, player), InventoryType.SlotType.RESULT,
                0, ClickType.LEFT, InventoryAction.PICKUP_ALL);
        server.getPluginManager().callEvent(take);
        // The take is cancelled because one ingredient carries a custom enchantment.
        assertTrue(take.isCancelled());
    }

    @Test
    void explodedBlocksDrop() throws InterruptedException {
        Player player = server.join("Miner");
        World world = player.getWorld();
        Block stone = world.getBlockAt(5, 60, 5);
        Block dirt = world.getBlockAt(6, 60, 5);
        stone.setType(Material.STONE);
        dirt.setType(Material.DIRT);
        // The count is taken first because the world's list may already hold drops from other
        // tests.
        int before = world.droppedItems.size();
        server.getPluginManager().callEvent(new TEBlockExplodeEvent(player, stone, List.of(stone, dirt), 1f));
        // The blocks are cleared during the event itself, before any tick.
        assertEquals(Material.AIR, stone.getType());
        assertEquals(Material.AIR, dirt.getType());
        // the drops are worked out off the main thread, then dropped on a tick
        for (int i = 0; i < 100 && world.droppedItems.size() - before < 2; i++) {
            Thread.sleep(10);
            server.getScheduler().tick();
        }
        // The drops appear in the order of the event's block list.
        assertEquals(List.of(Material.STONE, Material.DIRT), world.droppedItems.subList(before, world.droppedItems.size())
                .stream().map(item -> item.getItemStack().getType()).toList());
    }
}
