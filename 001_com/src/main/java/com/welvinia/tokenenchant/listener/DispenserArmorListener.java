package com.welvinia.tokenenchant.listener;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.event2.EventAlias;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.BlockDispenseArmorEvent;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Listener for armour dispensed onto players.
 *
 */
public class DispenserArmorListener extends EntityListenerBase
{

    /**
     * Create a new DispenserArmorListener
     *
     * @param plugin the plugin
     * @param config the Config interface
     */
    public DispenserArmorListener(final TokenEnchant plugin, final Config config)
    {
        super(plugin, config);
    }

    /**
     * Event run for when the Player wears armour.
     *
     * @param event The event fired
     */
    @EventAlias(key = "BlockDispenseArmorEvent")
    @EventHandler
    public void onDispenseArmor(BlockDispenseArmorEvent event)
    {
        // Only handle armour dispensed onto players
        if (!(event.getTargetEntity() instanceof Player))
        {
            return;
        }

        final Player p = (Player) event.getTargetEntity();

        new BukkitRunnable()
        {
            @Override
            public void run()
            {
                checkArmor(p);
            }
        }.runTaskLater(plugin, 5);
    }
}
