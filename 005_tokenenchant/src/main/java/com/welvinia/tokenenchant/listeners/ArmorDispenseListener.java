/*
 * Refreshes armor-based enchant effects on a player after a dispenser equips armor onto them. The
 * refresh runs through updateArmorEffects from EnchantEffectListener and is scheduled a few ticks
 * later rather than inside the event.
 */
package com.welvinia.tokenenchant.listeners;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.core.util.annotation.EventKey;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.BlockDispenseArmorEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class ArmorDispenseListener extends EnchantEffectListener {

    public ArmorDispenseListener(TokenEnchant enchant, Config config) { super(enchant, config); }
    
    /**
     * BlockDispenseArmorEvent
     * 
     * THIS EVENT USES THE DEFAULT SPIGOT-API EVENT PRIORITY: NORMAL
     *
     * @param event
     */
    @EventHandler
    @EventKey(key="BlockDispenseArmorEvent")
    public void onArmorDispense(BlockDispenseArmorEvent event) {
        // With a non-zero threshold, a non-player target ends the handler; the cast to Player
        // below depends on that check.
        int threshold = EnchantEffectListener.getThreshold();
        LivingEntity targetEntity = event.getTargetEntity();
        // the entity type is only checked while the threshold is non-zero
        if (threshold != 0)
        {
            if (!(targetEntity instanceof Player))
            {
                return;
            }
        }
        Player player = (Player) targetEntity;
        // The 5-tick delay, a quarter second at 20 ticks per second, lets the dispensed piece be
        // put on before updateArmorEffects runs.
        new BukkitRunnable() {
            @Override
            public void run() {
                updateArmorEffects(player);
            }
        }.runTaskLater(plugin, 5L);
    }

}
