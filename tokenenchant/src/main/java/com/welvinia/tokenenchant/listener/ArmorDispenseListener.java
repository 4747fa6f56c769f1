/*
 * Refreshes a player's armor state after a dispenser equips it onto them. The handler schedules a
 * delayed call to the inherited refreshPlayer for the target entity.
 */
package com.welvinia.tokenenchant.listener;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.event.listener.PriorityOverride;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.BlockDispenseArmorEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class ArmorDispenseListener extends ArmorEnchantListener {
    public ArmorDispenseListener(final TokenEnchant plugin, final PluginConfig settings) {
        super(plugin, settings);
    }
    
    @EventHandler
    @PriorityOverride( key = "BlockDispenseArmorEvent" )
    public void onBlockDispenseArmor(final BlockDispenseArmorEvent event) {
        final LivingEntity target = event.getTargetEntity();
        if(ArmorEnchantListener.getCache() != null && !(target instanceof Player)) {
            return;
        }
        final Player player = (Player)target;
        // The refresh runs five server ticks later, so the dispensed armor has been put on by the
        // time the player is refreshed, rather than while the event is still being processed.
        new BukkitRunnable() {
            public void run() {
                refreshPlayer(player);
            }
        }.runTaskLater(plugin, 5L);
    }
}
