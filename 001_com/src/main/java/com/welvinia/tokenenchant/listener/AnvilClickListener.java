/*
 * Reacts to a player clicking inside an anvil by replacing that anvil's pending AnvilTask with a
 * new one built from the current result slot. It shares openTasks with its AnvilListener parent,
 * so this handler and the prepare handler together keep at most one task per anvil inventory.
 */
package com.welvinia.tokenenchant.listener;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.event2.EventAlias;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;

/**
 * AnvilClickListener class for TokenEnchant
 */
@SuppressWarnings("unused")
public class AnvilClickListener extends AnvilListener
{
    /**
     * Create a new AnvilClickListener for the TokenEnchant PlugIn
     *
     * @param plugin the plugin.
     * @param config the config.
     */
    public AnvilClickListener(final TokenEnchant plugin, final Config config)
    {
        super(plugin, config);
    }

    @Override
    @EventHandler(priority = EventPriority.HIGHEST)
    @EventAlias(key = "InventoryClickEvent_Anvil")
    public void onInventoryClick(InventoryClickEvent event)
    {
        // Clicks by non-player entities leave the anvil's pending task untouched.
        if (!(event.getWhoClicked() instanceof Player))
        {
            return;
        }

        final Player player = (Player) event.getWhoClicked();

        if (!event.getInventory().getType().equals(InventoryType.ANVIL))
        {
            return;
        }

        final AnvilInventory i = (AnvilInventory) event.getInventory();
        final int slot = event.getRawSlot();

        // A still-pending task for the same anvil is cancelled and dropped first, so the map never
        // holds two tasks for one inventory.
        if (openTasks.containsKey(i))
        {
            openTasks.get(i).cancel();
            openTasks.remove(i);
        }

        // A click has no prepare event, so null is passed in its place; slot 2 is the anvil's
        // output slot.
        AnvilTask task = new AnvilTask(null, i, player.getUniqueId(), i.getItem(2));
        openTasks.put(i, task);
    }
}
