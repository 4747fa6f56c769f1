package com.welvinia.tokenenchant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import com.welvinia.tokenenchant.api.AddOn;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AddOnTest extends PluginTest {

    /** Restarts the server with an add-on jar and its config file in place. */
    @BeforeAll
    static void restartWithAddOn() throws Exception {
        stop();
        // the add-on folder's and the config folder's names are hidden (empty): both are the data folder;
        // the add-on's config file is its name (its class's simple name) with a hidden suffix,
        // used when it holds that name under a hidden prefix
        File data = plugin.getDataFolder();
        Files.writeString(new File(data, "TestAddOn").toPath(), "TestAddOn:\n  multiplier: 3\n");
        String entry = TestAddOn.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(data, "addon.jar")))) {
            jar.putNextEntry(new JarEntry(entry));
            jar.write(Files.readAllBytes(new File("target/test-classes", entry).toPath()));
        }
        start();
    }

    @Test
    void addOnFromItsFolderMultipliesDepositsByItsConfiguredRateAndGetsEvents() {
        TestAddOn addOn = assertInstanceOf(TestAddOn.class, AddOn.getAddOnWithID(AddOn.getID(TestAddOn.class)));
        Player player = server.join("Alex");
        plugin.setTokens(player, 5);

        plugin.addTokens(player, 10);

        assertEquals(35, plugin.getTokens(player));
        assertEquals(35, addOn.events.get(addOn.events.size() - 1).getNewTokenValue());
    }

    @Test
    void enchantedItemsLoreShowsItsEnchantments() {
        Player player = server.join("Sam");

        ItemStack item = plugin.enchant(player, new ItemStack(Material.DIAMOND_PICKAXE), "Glow", 1, false, -1, true);

        List<String> lore = item.getItemMeta().getLore();
        assertTrue(lore.stream().anyMatch(line -> line.contains("Glow")), lore.toString());
    }
}
