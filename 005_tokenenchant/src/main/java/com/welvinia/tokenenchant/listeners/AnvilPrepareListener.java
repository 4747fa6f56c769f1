/*
 * Handles PrepareAnvilEvent at MONITOR priority and skips cancelled events, so it sees the result
 * that other handlers settled on. When debug mode is on, it logs a message. It then finds the
 * first viewer of the anvil that is a Player and swaps the anvil's entry in the inherited
 * activeTasks map for a new AnvilUpdateTask. That task carries the event, the viewer's UUID and
 * the prepared result item. AnvilClickListener manages its tasks the same way, keyed by the anvil
 * inventory.
 */
package com.welvinia.tokenenchant.listeners;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.core.util.annotation.EventKey;

import java.util.List;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.AnvilInventory;

public class AnvilPrepareListener extends AnvilEnchantListener {
    
    /**
     * Message written to the plugin logger on each prepare event while TokenEnchant.debug() is
     * true; it is built once in the static block below.
     */
    private static final String dbgprint;

    static {
        char[] chars = "".toCharArray();
        int index = 0;
        // each character is XORed with the seed 54 and a key cycling over seven positions
        do {
            int key;
            switch (index % 7) {
                case 0:
                    key = 74;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 28;
                    break;
                case 4:
                    key = 6;
                    break;
                case 5:
                    key = 68;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (54 ^ key));
            index++;
        } while (index < chars.length);
        dbgprint = new String(chars).intern();
    }

    public AnvilPrepareListener(TokenEnchant enchant, Config config) { super(enchant, config); }

    /**
     * PrepareAnvilEvent
     * 
     * USES SPIGOT-API EVENT PRIORITY: MONITOR
     *
     * @param event
     */
    @SuppressWarnings("unused")
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    @EventKey(key="PrepareAnvilEvent")
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        // A zero threshold from EnchantEffectListener skips the Player check on viewers, and it
        // makes the removal below run without the containsKey test.
        int threshold = EnchantEffectListener.getThreshold();
        if (TokenEnchant.debug()) {
            TokenEnchant.LOGGER.info(dbgprint);
        }

        AnvilInventory inventory = event.getInventory();

        Player viewer = null;
        List<HumanEntity> viewers = event.getViewers();
        // with a zero threshold the first viewer is taken without checks
        if (threshold == 0 || viewers != null)
        {
            // The loop stops at the first acceptable viewer. With several viewers, only the first
            // Player in list order is used for the task.
            for (HumanEntity e : viewers) {
                if (threshold != 0)
                {
                    if (!(e instanceof Player)) {
                        continue;
                    }
                }
                viewer = (Player) e;
                break;
            }
        }

        if (threshold == 0 || activeTasks.containsKey(inventory))
        {
            activeTasks.get(inventory).cancel();
            activeTasks.remove(inventory);
        }

        // With no Player viewer, the old task has still been cancelled above but nothing replaces
        // it, so the anvil is left with no pending task.
        if (viewer != null) {
            AnvilUpdateTask task = new AnvilUpdateTask(event, inventory, viewer.getUniqueId(), event.getResult());
            activeTasks.put(inventory, task);
        }
    }
}
