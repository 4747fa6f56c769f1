/*
 * The plugin's main class. On enable it writes and loads the default config, binds the "lb"
 * command, registers two event listeners, checks for updates through a version callback and
 * reports whether TokenEnchant is present. The static parse helper turns config strings into chat
 * text by translating '&' colour codes and the %player% placeholder. setupEconomy stores a Vault
 * Economy provider in the static econ field, while vaultEconomy fetches the provider again on
 * every call.
 */
package galmetro.lbz;

import galmetro.lbz.commands.LB;
import galmetro.lbz.events.BlockBreak;
import galmetro.lbz.events.ItemRightClick;
import galmetro.lbz.utils.UpdateChecker;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

@SuppressWarnings("ConstantConditions")
public final class Main extends JavaPlugin {

    /**
     * This is set when the class loads, so it relies on the Bukkit server already existing at that
     * point.
     */
    public static ConsoleCommandSender console = Bukkit.getServer().getConsoleSender();
    public static Economy econ = null;
    /**
     * The resource ID that UpdateChecker uses to look up the latest version.
     */
    private Integer pluginID = 91753;

    /**
     * With null data the text is returned unchanged. With the "colors" marker only the colour
     * codes are translated. Otherwise data must be a Map, or the cast throws. A "type" other than
     * "command" translates the colours, and a "player" entry replaces %player% with that player's
     * name. So "&aHi %player%" with type "command" keeps its '&a' but still gets the name, and
     * with no type key the colours are never translated.
     */
    public static String parse(Object object, Object data) {
        String returnable = String.valueOf(object);
        if (!Objects.isNull(data)) {
            if (data == "colors") {
                returnable = ChatColor.translateAlternateColorCodes('&', returnable);
            } else {
                Map<String, Object> info = (Map<String, Object>) data;
                if (info.containsKey("type") && info.get("type") != "command") {
                    returnable = ChatColor.translateAlternateColorCodes('&', String.valueOf(object));
                }
                if (info.containsKey("player")) {
                    returnable = returnable.replace("%player%", ((Player) info.get("player")).getName());
                }
            }
        }
        return returnable;
    }

    /**
     * Upper-casing makes the lookup case-insensitive. An unknown name makes valueOf throw
     * IllegalArgumentException, and a null name throws NullPointerException.
     */
    public static Material getMaterialFromString(String material) {
        return Material.valueOf(material.toUpperCase());
    }

    @Override
    public void onEnable() {
        // Plugin startup logic
        System.out.println("Plugin enabled.");

        //Config
        this.getConfig().options().copyDefaults(true);
        // The defaults are written to disk if missing and then reloaded, so getConfig reflects the
        // file before the command and listeners below read it.
        saveDefaultConfig();
        reloadConfig();

        //Commands
        this.getCommand("lb").setExecutor(new LB(this));

        //Events
        getServer().getPluginManager().registerEvents(new BlockBreak(this), this);
        // Both listeners get this plugin instance so they can read the shared config.
        getServer().getPluginManager().registerEvents(new ItemRightClick(this), this);

        //Updates
        new UpdateChecker(this, pluginID).getLatestVersion(version -> {
            // The running version from plugin.yml is compared case-insensitively with the latest
            // version passed to the callback.
            if (this.getDescription().getVersion().equalsIgnoreCase(version)) {
                System.out.println(parse(this.getConfig().getString("prefix") + "The plugin is up to date.", "colors"));
            } else {
                System.out.println(parse(this.getConfig().getString("prefix") + "Please update the plugin. Keeping it outdated could cause errors and malfunction.", "colors"));
                Map<String, Object> data = new HashMap<>();
                data.put("type", "normal");
                // The "normal" type makes parse colour the prefix. The message then goes only to
                // players with the lp.outdated_warning permission.
                getServer().broadcast(parse(this.getConfig().getString("prefix"), data) + ChatColor.RESET + "The plugin is outdated. Please update it.", "lp.outdated_warning");
            }
        });

        //TokenEnchant Support
        if (!checkTokenEnchant()) {
            // Only a console notice is printed here. Nothing in this method changes state based on
            // the check.
            System.out.println(parse(this.getConfig().getString("prefix") + "TokenEnchant not detected. Disabling TokenEnchant functionalities", "colors"));
        }

    }

    public Boolean checkTokenEnchant(){
        // True whenever the plugin manager knows a plugin named "TokenEnchant", even if it isn't
        // enabled.
        return getServer().getPluginManager().getPlugin("TokenEnchant") != null ? true : false;
    }

    /**
     * Returns false if Vault is missing or no Economy service is registered. Otherwise it stores
     * the provider in the static econ field and reports whether that provider is non-null.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }

    public Economy vaultEconomy(){
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        // This skips setupEconomy's checks, so it expects an Economy registration to exist.
        // Without one, rsp is null and this line throws.
        return rsp.getProvider();
    }

}
