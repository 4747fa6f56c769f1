// Stand-in for the plug-in MineResetLite: its mines, read at enable from its config.yml (plugins/MineResetLite/config.yml:
// a "mines" section with one section per mine, see Mine; a "phrases" section of message texts by key), and its broadcast.
package com.koletar.jj.mineresetlite;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class MineResetLite extends JavaPlugin {
    public List<Mine> mines = new ArrayList<>();

    @Override
    public void onEnable() {
        mines.clear();
        ConfigurationSection section = getConfig().getConfigurationSection("mines");
        if (section != null) {
            for (String name : section.getKeys(false)) {
                mines.add(new Mine(name, section.getConfigurationSection(name)));
            }
        }
        ConfigurationSection phrases = getConfig().getConfigurationSection("phrases");
        if (phrases != null) {
            for (String key : phrases.getKeys(false)) {
                Phrases.PHRASES.put(key, phrases.getString(key));
            }
        }
    }

    /** Sends a message about a mine to the players in its world, unless the mine is silent. */
    public static void broadcast(String message, Mine mine) {
        if (mine.isSilent()) {
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getWorld() == mine.getWorld()) {
                player.sendMessage(message);
            }
        }
    }
}
