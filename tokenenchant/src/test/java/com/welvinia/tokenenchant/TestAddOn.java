package com.welvinia.tokenenchant;

import java.util.ArrayList;
import java.util.List;

import com.welvinia.tokenenchant.addon.TokenMultiplierHandler;
import com.welvinia.tokenenchant.event.TETokenChangeEvent;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/** A token multiplier add-on as an add-on jar ships one: its rate comes from its config; it listens to token changes. */
public class TestAddOn extends TokenMultiplierHandler implements Listener {

    /** The token change events this add-on received. */
    public final List<TETokenChangeEvent> events = new ArrayList<>();

    public TestAddOn(Plugin plugin, Object config) {
        super(plugin, config);
    }

    @Override
    protected void loadConfig() {
        DEFAULT_MULTIPLIER = getConfig().getInt(getName() + ".multiplier", 1);
    }

    @EventHandler
    public void onTokenChange(TETokenChangeEvent event) {
        events.add(event);
    }
}
