/*
 * Runs at MONITOR priority on each uncancelled anvil preparation, picks the first viewer that is a
 * player and hands the prepared result to a fresh AnvilTask for that anvil. Any earlier task for
 * the same inventory is cancelled first, through the openTasks map it shares with the click
 * listener. A static initializer fills a two-entry string table: entry 0 is a debug key checked
 * before entry 1 is logged, and the class registers its debug keys only after the table is
 * assigned.
 */
package com.welvinia.tokenenchant.listener;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.annotations.Tag;
import com.welvinia.tokenenchant.event2.EventAlias;

import java.util.List;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.AnvilInventory;

/**
 * AnvilPrepareListener class for TokenEnchant
 */
@SuppressWarnings("unused")
public class AnvilPrepareListener extends AnvilListener
{
    /**
     * Create a new AnvilPrepareListener for the TokenEnchant PlugIn
     *
     * @param plugin the plugin
     * @param config the config interface
     */
    public AnvilPrepareListener(final TokenEnchant plugin, final Config config)
    {
        super(plugin, config);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    @EventAlias(key = "PrepareAnvilEvent")
    @Tag(value = "onPrepareAnvil")
    public void onAnvilPrepare(PrepareAnvilEvent event)
    {
        // The message in strings[1] is logged only when the key in strings[0] is switched on for
        // debugging.
        if (TokenEnchant.isDebugged(strings[0]))
            TokenEnchant.LOGGER.info(strings[1]);

        AnvilInventory inv = event.getInventory();

        // Player stays null when the viewer list is null or holds no player; then no new task is
        // created.
        Player player = null;

        final List<HumanEntity> viewers = event.getViewers();
        if (viewers != null)
        {
            // Only the first Player among the viewers is used; any later viewers are ignored.
            for (final HumanEntity viewer : viewers)
            {
                if (viewer instanceof Player)
                {
                    player = (Player) viewer;
                    break;
                }
            }
        }

        // The cancel runs even when no player was found, so a prepare with no player viewer just
        // clears the anvil's pending task.
        if (openTasks.containsKey(inv))
        {
            openTasks.get(inv).cancel();
            openTasks.remove(inv);
        }

        if (player != null)
        {
            // Unlike the click handler, this passes the event itself along with its current
            // result.
            final AnvilTask task = new AnvilTask(event, inv, player.getUniqueId(), event.getResult());
            openTasks.put(inv, task);
        }
    }

    /**
     * Two entries, set once in the static block and read only by onAnvilPrepare.
     */
    private static final String[] strings;

    // Decodes the string table used above
    static {
        String[] decoded = new String[2];
        int count = 0;
        String s = "";
        int length = s.length();
        char chunk = '\016';
        int offset = -1;
        while (true) {
            ++offset;
            final char[] charArray = s.substring(offset, offset + chunk).toCharArray();
            int i = 0;
            do {
                int key;
                switch (i % 7) {
                    case 0: {
                        key = 117;
                        break;
                    }
                    case 1: {
                        key = 114;
                        break;
                    }
                    case 2: {
                        key = 61;
                        break;
                    }
                    case 3: {
                        key = 61;
                        break;
                    }
                    case 4: {
                        key = 17;
                        break;
                    }
                    case 5: {
                        key = 91;
                        break;
                    }
                    default: {
                        key = 92;
                        break;
                    }
                }
                charArray[i] = (char) (charArray[i] ^ (18 ^ key));
                ++i;
            } while (i < charArray.length);
            decoded[count++] = new String(charArray).intern();
            if ((offset += chunk) >= length) {
                break;
            }
            chunk = s.charAt(offset);
        }
        strings = decoded;
        // Registration comes last, after strings has been assigned.
        TokenEnchant.registerDebugKeys(AnvilPrepareListener.class);
    }
}
