/*
 * Tests the enchantment registry through the plug-in's public calls, using the shared server and
 * plugin from PluginTest. A handler loaded from the test jar must carry its enchantment and
 * receive events. API methods must compute their answers from config values set live. A config
 * reload must rebuild every handler and add vanilla and potion handlers read from top-level keys.
 */
package com.welvinia.tokenenchant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.event.TEEnchantEvent;
import com.welvinia.tokenenchant.registry.PotionEnchantHandler;
import com.welvinia.tokenenchant.registry.VanillaEnchantHandler;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class EnchantRegistryTest extends PluginTest {

    @Test
    void handlerFromTheJarGetsItsEnchantmentAndItsEventMethod() {
        CEHandler glow = plugin.getEnchantment("Glow");
        assertInstanceOf(TestEnchantHandler.class, glow);
        // assertSame shows the handler holds the very enchantment registered under the upper-case
        // name.
        assertSame(Enchantment.getByName("GLOW"), glow.getEnchantment());

        TEEnchantEvent event = new TEEnchantEvent(server.join("Alex"), glow, 0, 1);
        server.getPluginManager().callEvent(event);
        // The event reaching the handler shows its event method was registered as a listener.
        assertTrue(((TestEnchantHandler) glow).events.contains(event));
    }

    @Test
    void apiAnswersForALoadedEnchantment() {
        // an enchantment's settings are read live, under enchants.<name> (the key before the name is hidden, "")
        FileConfiguration config = plugin.getConfig();
        config.set("enchants.Glow.price", 10);
        config.set("enchants.Glow.cost_formula", "price*level");
        config.set("enchants.Glow.cooldown", 4);
        config.set("enchants.Glow.cooldown_formula", "base*level");
        config.set("enchants.Glow.occurrence_formula", "level/max");
        config.set("enchants.Glow.permission", "tokenenchant.glow");

        // Name lookups ignore case: "GLOW" resolves to "Glow", and "glow" works in getMaxFor.
        assertEquals("Glow", plugin.getRealName("GLOW"));
        assertEquals(100, plugin.getMaxFor("glow"));
        assertEquals("tokenenchant.glow", plugin.getPermissionNode("Glow"));
        // Raising from level 1 to 3 charges price*level for each level above the start: 10*2 +
        // 10*3 = 50.
        assertEquals(10 * 2 + 10 * 3, plugin.calcCost("Glow", 1, 3));
        // base is the configured cooldown 4, so level 2 gives 8.
        assertEquals(4 * 2, plugin.calcCooldown("Glow", 2));
        // max is the maximum level of 100, so level 2 gives 0.02.
        assertEquals(2 / 100.0, plugin.calcOccurrence("Glow", 2), 1e-9);
        assertEquals("§7", plugin.getEnchantmentLorePrefix());
        assertEquals(CEHandler.MergeMode.VANILLA, plugin.getDefaultMergeMode());

        ItemStack worn = new ItemStack(Material.DIAMOND_SWORD);
        worn.setDurability((short) 100);
        // The repair cost is the damage times 0.1, here 100 * 0.1 = 10.
        assertEquals(100 * 0.1, plugin.calcRepairCost(worn), 1e-9);
    }

    @Test
    void reloadReloadsTheHandlersWithVanillaAndPotionHandlersFromConfig() throws IOException {
        // the vanilla and potion sections' names are hidden (""), so their keys are the config's top-level keys
        Files.writeString(new File(plugin.getDataFolder(), "config.yml").toPath(),
                "\nLOOT_BONUS_BLOCKS: [DIAMOND_PICKAXE, NO_SUCH_ITEM]\nSPEED: ''\nenchants:\n  LOOT_BONUS_BLOCKS:\n    price: 2\n  SPEED:\n    price: 3\n",
                StandardOpenOption.APPEND);
        // Kept to show that the reload replaces the handler object.
        CEHandler before = plugin.getEnchantment("Glow");

        plugin.getConf().reload();

        assertNotSame(before, plugin.getEnchantment("Glow"));
        CEHandler fortune = plugin.getEnchantment("LOOT_BONUS_BLOCKS");
        assertInstanceOf(VanillaEnchantHandler.class, fortune);
        assertSame(Enchantment.LOOT_BONUS_BLOCKS, fortune.getEnchantment());
        // The price is read from enchants.LOOT_BONUS_BLOCKS.price in the appended config.
        assertEquals(2, fortune.getPrice());
        // its allowed items: a name that is no material is skipped
        assertTrue(fortune.canEnchantItem(new ItemStack(Material.DIAMOND_PICKAXE)));
        // The sword is not in the allowed list; NO_SUCH_ITEM did not stop the list from loading.
        assertFalse(fortune.canEnchantItem(new ItemStack(Material.DIAMOND_SWORD)));
        CEHandler speed = plugin.getEnchantment("SPEED");
        // A key naming a potion effect yields a potion handler, with its own enchantment
        // registered under that name.
        assertInstanceOf(PotionEnchantHandler.class, speed);
        assertSame(Enchantment.getByName("SPEED"), speed.getEnchantment());
        assertEquals(3, speed.getPrice());
    }
}
