/*
 * Checks one start and stop of the plugin. After enabling, config.yml exists, the three commands
 * run through TokenEnchantCommand, and a CommandListener receives command preprocessing. Disabling
 * removes that listener again.
 */
package com.welvinia.tokenenchant;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import com.welvinia.tokenenchant.command2.CommandListener;
import com.welvinia.tokenenchant.command2.TokenEnchantCommand;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.junit.jupiter.api.Test;

class StartTest extends PluginTest {

    @Test
    void enablesThenDisables() {
        assertTrue(plugin.isEnabled());
        assertTrue(new File(plugin.getDataFolder(), "config.yml").isFile());
        for (String name : new String[]{"tokenenchant_alias", "tokenenchant_aliasreload", "tokenenchant_rawmessage"}) {
            assertInstanceOf(TokenEnchantCommand.class, plugin.getCommand(name).getExecutor());
        }
        assertTrue(Arrays.stream(PlayerCommandPreprocessEvent.getHandlerList().getRegisteredListeners())
                .anyMatch(r -> r.getListener() instanceof CommandListener));

        // The handler list is static, so disabling must unregister the listener from it; otherwise
        // it would keep receiving commands after the plugin stops.
        server.getPluginManager().disablePlugin(plugin);
        assertFalse(plugin.isEnabled());
        assertFalse(Arrays.stream(PlayerCommandPreprocessEvent.getHandlerList().getRegisteredListeners())
                .anyMatch(r -> r.getListener() instanceof CommandListener));
    }
}
