/*
 * Drives enchanting, refunds and repairs through the plugin, using the Glow handler from the test
 * jar priced at 10 tokens a level. Setup appends a vanilla handler to config.yml and reloads, then
 * takes the Glow handler, so every test works on the instance the reload built. Players are made
 * ops with a starting balance, and swords are built with a given Glow level, so each test states
 * only its own case.
 */
package com.welvinia.tokenenchant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import com.welvinia.tokenenchant.event.TEEnchantEvent;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EnchantingTest extends PluginTest {
    /**
     * Shared by all tests, so any conflict a test adds to it is removed again before that test
     * ends.
     */
    static TestEnchantHandler glow;

    @BeforeAll
    static void setUp() throws IOException {
        // a vanilla handler for LOOT_BONUS_BLOCKS (a top-level key: its section's name is hidden), to conflict with
        Files.writeString(new File(plugin.getDataFolder(), "config.yml").toPath(),
                "\nLOOT_BONUS_BLOCKS: ''\n", StandardOpenOption.APPEND);
        // The reload replaces the handlers, so Glow is fetched only after it.
        plugin.getConf().reload();
        glow = (TestEnchantHandler) plugin.getEnchantment("Glow");
        // The price goes into the live config after the reload, which rereads config.yml.
        plugin.getConfig().set("enchants.Glow.price", 10);
    }

    /** An op player (the enchantment's permission node is unset) who has the tokens. */
    static Player player(String name, double tokens) {
        Player player = server.join(name);
        player.setOp(true);
        plugin.addTokens(player, tokens);
        return player;
    }

    static ItemStack sword(int glowLevel) {
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        // A level of 0 or below leaves the sword plain.
        if (glowLevel > 0) {
            sword.addUnsafeEnchantment(glow.getEnchantment(), glowLevel);
        }
        return sword;
    }

    @Test
    void enchantingRaisesTheLevelChargesTheCostAndFiresTheEvent() {
        Player alex = player("Alex", 100);

        // The lower-case name still finds Glow.
        ItemStack sword = plugin.enchant(alex, sword(0), "glow", 2, false, -1, true);

        assertEquals(2, sword.getEnchantmentLevel(glow.getEnchantment()));
        // Two levels at 10 tokens each: 100 - 20 = 80 left.
        assertEquals(100 - 2 * 10, plugin.getTokens(alex));
        // lore prefix and format, the name and the level in digits
        assertEquals(List.of("§7Glow 2"), sword.getItemMeta().getLore());
        // the name's own key is left free: no alias, the occurrence read finds nothing
        assertNull(glow.getAlias());
        assertEquals(2, glow.getOccurrence());
        TEEnchantEvent event = glow.events.get(glow.events.size() - 1);
        // The event reports the level before the change, 0, and after it, 2.
        assertEquals(0, event.getOldLevel());
        assertEquals(2, event.getNewLevel());
    }

    @Test
    void refusedWithTheBalanceUntouched() {
        Player poor = player("Poor", 5);
        // 5 tokens cannot pay the 10 for level 1; a null result means the enchant was refused.
        assertNull(plugin.enchant(poor, sword(0), "Glow", 1, false, -1, true));
        assertEquals(5, plugin.getTokens(poor));

        Player alex = player("Rich", 2000);
        int max = plugin.getMaxFor("Glow");
        // One level past the maximum is refused, even with ample tokens.
        assertNull(plugin.enchant(alex, sword(max), "Glow", max + 1, false, -1, true));

        glow.addAllowed("DIAMOND_PICKAXE");
        // With only diamond pickaxes allowed, a sword is refused.
        assertNull(plugin.enchant(alex, sword(0), "Glow", 1, false, -1, true));
        glow.addAllowed("");

        ItemStack fortune = new ItemStack(Material.DIAMOND_PICKAXE);
        fortune.addUnsafeEnchantment(Enchantment.LOOT_BONUS_BLOCKS, 1);
        glow.addConflict("LOOT_BONUS_BLOCKS");
        // The pickaxe already holds LOOT_BONUS_BLOCKS, which Glow now conflicts with.
        assertNull(plugin.enchant(alex, fortune, "Glow", 1, false, -1, true));
        glow.removeConflict("LOOT_BONUS_BLOCKS");
        // None of the refusals above charged the rich player anything.
        assertEquals(2000, plugin.getTokens(alex));

        Player bob = server.join("Bob");
        plugin.addTokens(bob, 100);
        plugin.getConfig().set("enchants.Glow.permission", "tokenenchant.glow");
        // Bob is not an op, so a set permission node refuses him; the node is cleared right after.
        assertNull(plugin.enchant(bob, sword(0), "Glow", 1, false, -1, true));
        plugin.getConfig().set("enchants.Glow.permission", null);
        assertEquals(100, plugin.getTokens(bob));
    }

    @Test
    void refundRemovesALevelAndPaysBack() {
        Player alex = player("Refunded", 0);

        // Refunding from level 2 removes one level and pays back half the price: 10 * 0.5 = 5.
        ItemStack sword = plugin.refund(alex, sword(2), "Glow", true);

        assertEquals(1, sword.getEnchantmentLevel(glow.getEnchantment()));
        assertEquals(10 * 0.5, plugin.getTokens(alex));
    }

    @Test
    void repairRestoresDurabilityForItsCost() {
        Player alex = player("Repairer", 100);
        ItemStack sword = sword(1);
        sword.setDurability((short) 100);

        // A full repair of 100 damage costs 100 * 0.1 = 10, which leaves 90.
        assertEquals(0, plugin.repair(alex, sword).getDurability());
        assertEquals(100 - 100 * 0.1, plugin.getTokens(alex), 1e-9);

        // half the cost at hand: half the damage repaired, for all of it
        Player poor = player("HalfPoor", 5);
        sword.setDurability((short) 100);
        // 5 tokens cover half of the cost of 10, so 50 damage is repaired and 50 remains.
        assertEquals(50, plugin.repair(poor, sword).getDurability());
        assertEquals(0, plugin.getTokens(poor));
    }
}
