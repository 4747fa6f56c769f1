/*
 * Builds a server over a fresh temporary plugins folder, loads three plug-ins into it and enables
 * them, then checks that MineResetLitePlus ends up disabled while the other two stay enabled.
 * MineResetLite is loaded from a folder holding only its plugin.yml, copied from the classpath.
 * The enchant plug-in is loaded from wherever its classes came from, and MineResetLitePlus from
 * the compiled classes. enablePlugins decides the enable order from the dependencies, and shutdown
 * then disables whatever is still on.
 */
package com.welvinia.mineresetliteplus;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import com.koletar.jj.mineresetlite.MineResetLite;
import com.welvinia.tokenenchant.TokenEnchant;
import org.bukkit.Server;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in server with the MineResetLite stand-in, the enchant plug-in and MineResetLitePlus. */
class StartTest {
    @TempDir
    File folder;

    @Test
    void disablesItselfWhereMineResetLiteIsLookedUpByAHiddenName() throws Exception {
        Server server = new Server(folder);
        File mineResetLite = new File(folder, "mineresetlite-plugin");
        mineResetLite.mkdirs();
        Files.copy(MineResetLite.class.getResourceAsStream("/mineresetlite/plugin.yml"), new File(mineResetLite, "plugin.yml").toPath());
        Plugin mines = server.loadPlugin(mineResetLite);
        // the enchant plug-in's built jar, as the README's start command loads it
        Plugin tokenEnchant = server.loadPlugin(new File(TokenEnchant.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        // The path is relative to the working folder, so the test only works when run from the
        // module's folder after its classes are compiled.
        Plugin plugin = server.loadPlugin(new File("target/classes"));
        server.enablePlugins();

        // onEnable ran, found no plug-in under the empty name messages[6] and disabled the plug-in before its config
        assertSame(plugin, MineResetLitePlus.getInstance());
        assertFalse(plugin.isEnabled());
        assertTrue(mines.isEnabled());
        assertTrue(tokenEnchant.isEnabled());
        assertFalse(new File(plugin.getDataFolder(), "config.yml").exists());
        assertFalse(Arrays.stream(PlayerMoveEvent.getHandlerList().getRegisteredListeners()).anyMatch(r -> r.getPlugin() == plugin));
        server.shutdown();
    }
}
