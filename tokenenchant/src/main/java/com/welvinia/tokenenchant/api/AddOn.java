package com.welvinia.tokenenchant.api;

import com.welvinia.tokenenchant.event.listener.EventRegistrar;
import com.welvinia.tokenenchant.reflect.ReflectionHelper;
import com.welvinia.tokenenchant.resources.ResourceExtractor;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permissible;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The AddOn abstract class provides an easy and standard API interface to create Addons
 * for TokenEnchant. Addons can be registered using the loadAddOns method, Addons hook into the TokenEnchant
 * onEnable and onDisable events to be able to clean up appropriately.
 */
public abstract class AddOn {
    protected static final String DEFAULT_KEY;

    protected String KEY;
    private static Map<String, AddOn> addOnsByID;
    private static Map<Class, String> idsByClass;
    protected Plugin plugin;
    protected FileConfiguration config;

    /**
     * Gets an AddOn given an ID, this uniquely identified the AddOn.
     *
     * @param id the ID of the AddOn to retrieve
     * @return the AddOn registered with the given ID.
     */
    public static AddOn getAddOnWithID(String id) {
        return addOnsByID.get(id);
    }

    /**
     * Gets the AddOns registered with TokenEnchant as a Collection.
     *
     * @return a Collection view of the registered addons.
     */
    public static Collection<AddOn> getAddOns() {
        return addOnsByID.values();
    }

    /**
     * Enables all the registered AddOns.
     */
    public static void enableAddOns() {
        addOnsByID.values().forEach(AddOn::onEnable);
    }

    /**
     * Disables all the registered AddOns.
     */
    public static void disableAddOns() {
        addOnsByID.values().forEach(AddOn::onDisable);
    }

    /**
     * Registers the AddOns given via the "ons" argument and loads any AddOn classes found
     * in the plugin's add-on folder.
     *
     * @param plugin The plugin that the AddOns should register with, this is used to register the AddOns Listener events
     * @param config  The config, or configuration section, to provide default data to the AddOns
     * @param ons A array of addons to attempt to register.
     */
    public static void loadAddOns(JavaPlugin plugin, Object config, AddOn... ons) {
        File addOnFolder = new File(plugin.getDataFolder(), strings[11]);

        if (!addOnFolder.exists())
            try {
                addOnFolder.mkdir();
            } catch (final Exception ex) {
                return;
            }

        if (addOnsByID == null)
            addOnsByID = new HashMap<>();

        for (AddOn addOn : ons) {
            if (addOn != null) {
                registerAddOnClass(addOn.getClass(), addOn.getID());

                TokenEnchantAPI.LOGGER.info(strings[7] + addOn.getID());
                addOnsByID.put(addOn.getID(), addOn);
            }
        }

        final List<Class<AddOn>> addons = ReflectionHelper.findSubclasses(AddOn.class, AddOn.class, addOnFolder);
        TokenEnchantAPI.LOGGER.info(strings[4] + addons.size() + strings[1]);

        for (final Class<AddOn> clazz : addons) {
            try {
                String name = clazz.getSimpleName();
                TokenEnchantAPI.LOGGER.info(strings[12] + name);
                Constructor<AddOn> cc = clazz.getConstructor(Plugin.class, Object.class);
                AddOn addOn = cc.newInstance(plugin, config);

                registerAddOnClass(clazz, addOn.getID());
                addOnsByID.put(addOn.getID(), addOn);
            } catch (final Throwable ex) {
                TokenEnchantAPI.LOGGER.info(strings[0] + clazz.getSimpleName() + strings[6]);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Remembers the ID under which an AddOn class was registered.
     * @param clazz The AddOn Class
     * @param id The AddOn id
     */
    protected static void registerAddOnClass(Class clazz, String id) {
        if (idsByClass == null) {
            idsByClass = new HashMap<>();

        }
        idsByClass.put(clazz, id);
    }

    /**
     * Gets the ID that the given AddOn class was registered with.
     *
     * @param clazz The AddOn Class
     * @return The registered ID, or null if the class was not registered.
     */
    public static String getID(Class clazz) {
        return idsByClass.get(clazz);
    }

    /**
     * Gets the ID of the AddOn.
     *
     * @return The ID of the AddOn.
     */
    protected String getID() {
        return strings[8];
    }

    /**
     * Returns the version of the AddOn.
     *
     * @return The version of the AddOn.
     */
    protected String getVersion() {
        return strings[3];
    }

    /**
     * Returns the required version of the TokenEnchant that this AddOn is compatible with.
     *
     * @return The TokenEnchant version required by this AddOn.
     */
    protected String requiredTokenEnchantVersion() {
        return strings[13];
    }

    /**
     * Creates a new instance of an AddOn and loads its configuration.
     *
     * @param plugin The Plugin that the AddOn is running in.
     */
    protected AddOn(Plugin plugin, Object config) {
        KEY = strings[5];
        this.plugin = plugin;
        KEY = strings[2];

        this.config = loadConfigFile(this.plugin, KEY, this.getClass());
    }

    /**
     * Loads the AddOn's own configuration file from the plugin's data folder, extracting it
     * from the AddOn's jar when it is missing. Falls back to the plugin's configuration when
     * the file can't be used or does not contain the key followed by the AddOn's name.
     */
    private FileConfiguration loadConfigFile(Plugin plugin, String key, Class clazz) {
        FileConfiguration r = plugin.getConfig();
        if (clazz != null) {
            String fileName = getName() + strings[9];

            File addOnsConfigsFolder = new File(plugin.getDataFolder(), strings[10]);
            if (!addOnsConfigsFolder.exists()) {
                try {
                    addOnsConfigsFolder.mkdir();
                } catch (final Throwable ignored) {

                }
                return r;
            }

            File fromCopy = new File(addOnsConfigsFolder, fileName);
            if (fromCopy == null || !fromCopy.exists()) {
                try {
                    ResourceExtractor.extractResource(clazz, addOnsConfigsFolder, fileName, fileName, false);
                    fromCopy = new File(addOnsConfigsFolder, fileName);
                } catch (final Throwable ignored) {
                    return r;
                }
                if (fromCopy == null || !fromCopy.exists()) {
                    return r;
                }
            }

            FileConfiguration fileConfig = YamlConfiguration.loadConfiguration(fromCopy);
            if (fileConfig.isSet(key + getName())) {
                r = fileConfig;
            }
        }

        return r;
    }

    /**
     * Gets the name of the AddOn, used to name its configuration file.
     * Subclasses may override this method.
     *
     * @return The simple name of the AddOn's class.
     */
    protected String getName() {
        return getClass().getSimpleName();
    }

    /**
     * AddOns will have onEnable() called when addons are enabled. An Addon that implements
     * Listener will have any events it processes registered automatically. Finally
     * loadConfig() is called.
     */
    public void onEnable() {
        if (plugin == null) {
            return;
        }

        if (this instanceof Listener) {
            EventRegistrar.unregisterListener(((Listener) this));
            plugin.getServer().getPluginManager().registerEvents(((Listener) this), plugin);
        }

        loadConfig();
    }

    /**
     * AddOns will have onDisable() called when addons are disabled. An Addon that implements
     * Listener will have any events it processes unregistered automatically.
     */
    public void onDisable() {
        if (this instanceof Listener) {
            EventRegistrar.unregisterListener(((Listener) this));
        }
    }

    /**
     * Reloads the Configuration of the AddOn.
     */
    public void reloadConfig() {
        config = loadConfigFile(plugin, KEY, this.getClass());
    }

    /**
     * Gets the loaded FileConfiguration object for the subclass.
     * @return The FileConfiguration file for the AddOn subclass.
     */
    protected FileConfiguration getConfig() {
        return config;
    }

    /**
     * Subclasses may override this method to read their Configuration at
     * the correct time.
     */
    protected void loadConfig() {
    }

    /**
     * A simple utility method for AddOn subclasses to quickly check if an Entity
     * has permission.
     *
     * @param permissible The Entity that might have the permission
     * @param permission The String permission to check for
     * @return returns true if the permission was null, or if the Entity had the permission.
     * Returns false as a last resort.
     */
    protected static boolean isAllowed(Permissible permissible, String permission) {
        if (permission == null || permissible.hasPermission(permission)) {
            return true;
        }
        return false;
    }

    /**
     * A simple utility method for AddOn subclasses to quickly check if an Entity
     * has permission.
     *
     * @param permissible The Entity that might have the permission
     * @param permission The String permission to check for
     * @return AQUA if the Entity has the permission, GRAY otherwise.
     */
    protected ChatColor getAllowed(Permissible permissible, String permission) {
        if (permissible.hasPermission(permission)) {
            return ChatColor.AQUA;
        }
        return ChatColor.GRAY;
    }

    /**
     * This allows AddOns to handle custom commands.
     *
     * @param sender - The user sending the custom command occurs.
     * @param command - The original command details
     * @param label - The usage string for a command
     * @param args - The arguments used in the command.
     * @return Whether the command was handled; false by default.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    /**
     * This allows AddOns to provide tab-completion for the custom commands.
     *
     * @param sender - The user sending the custom command occurs.
     * @param command - The original command details
     * @param alias - The usage string for a command
     * @param args - The arguments used in the command.
     * @return The completions; null by default.
     */
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }

    /**
     * This allows the AddOn to print some help to the players.
     *
     * @param executor The person executing it and requiring on some help.
     */
    public void doHelp(CommandSender executor) {

    }

    private static final String[] strings;

    static {
        // Decodes the string table from two packed parts made of length-prefixed chunks
        String[] decoded = new String[14];
        java.util.Arrays.fill(decoded, "");
        int len = 0;

        String packed = "";
        int len2 = packed.length();
        int offset = 27;
        int key = 28;
        boolean secondPart = false;
        int from = -1;

        while (len2 > 0) {
            from++;
            char[] ca = packed.substring(from, from + offset).toCharArray();

            int i = 0;
            do {
                ca[i] ^= key ^ (i % 7 == 0 ? 0x4D :
                        i % 7 == 1 ? 0x23 :
                                i % 7 == 2 ? 0xE :
                                        i % 7 == 3 ? 0x3F :
                                                i % 7 == 4 ? 0x14 :
                                                        i % 7 == 5 ? 0x73 : 0x18);
                i++;
            } while (i < ca.length);

            decoded[len++] = new String(ca).intern();

            if ((from += offset) < len2) {
                offset = packed.charAt(from);
                continue;
            }

            if (secondPart) {
                break;
            }

            secondPart = true;
            packed = "";
            len2 = packed.length();
            offset = 28;
            key = 8;
            from = -1;
        }

        strings = decoded;

        DEFAULT_KEY = strings[2];
        addOnsByID = new HashMap<>();
    }
}
