/*
 * A minimal enchant handler that a handler jar can ship, used to check that enchant events reach
 * handlers loaded from the handler folder. Its name is always "Glow", and each TEEnchantEvent
 * delivered to its annotated method is added to a public list for tests to read.
 */
package com.welvinia.tokenenchant;

import java.util.ArrayList;
import java.util.List;

import com.welvinia.tokenenchant.api.EnchantHandler;
import com.welvinia.tokenenchant.api.InvalidTokenEnchantException;
import com.welvinia.tokenenchant.api.TokenEnchantAPI;
import com.welvinia.tokenenchant.event.TEEnchantEvent;
import org.bukkit.event.EventHandler;

/** An enchant handler as a handler jar ships one; PluginTest puts it in a jar in the plug-in's handler folder. */
public class TestEnchantHandler extends EnchantHandler {

    /** The enchant events this handler's event method received. */
    public final List<TEEnchantEvent> events = new ArrayList<>();

    public TestEnchantHandler(TokenEnchantAPI plugin) throws InvalidTokenEnchantException {
        super(plugin);
        // as a handler does: reads its conflicts, allowed items and alias (none set: any item)
        loadConfig();
    }

    @Override
    public String getName() {
        return "Glow";
    }

    @EventHandler
    public void onEnchant(TEEnchantEvent event) {
        // Events are kept in arrival order and the list is never cleared here, so it holds every
        // enchant event since construction.
        events.add(event);
    }
}
