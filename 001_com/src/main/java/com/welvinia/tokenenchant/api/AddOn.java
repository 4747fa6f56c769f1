/*
 * Base class for add-ons, plus a static registry of them keyed by the ID each add-on reports.
 * loadAddOns first registers any instances passed in directly. It then scans a subfolder of the
 * plugin's data folder for AddOn subclasses and builds each one through its (Plugin, Object)
 * constructor. Both paths record the class-to-ID pair and put the instance in the shared map, and
 * enableAddOns and disableAddOns then call the lifecycle hooks on every entry. Each instance loads
 * its own YAML configuration when constructed and falls back to the plugin's main configuration.
 */
package com.welvinia.tokenenchant.api;

import com.welvinia.tokenenchant.core.util.scan.ClassScanner;
import com.welvinia.tokenenchant.core.resources.ResourceExtractor;
import com.welvinia.tokenenchant.event2.ListenerRegistrar;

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

public abstract class AddOn {

    /**
     * Default configuration key prefix, read from the string table once the static block has
     * filled it.
     */
    protected static final String DEFAULT_KEY;

    /**
     * Table of fourteen strings built by the static initializer; every strings[n] read in this
     * class depends on the order in which segments are decoded.
     */
    private static final String[] strings;

    static {
        final String[] decoded = new String[14];
        int count = 0;
        String decodeString = "";
        int length = decodeString.length();
        // the first segment is 11 characters long, every following one is prefixed by its length
        int segmentLength = 11;
        int pos = -1;
        // Key for the first block; the second block switches to a different key further down.
        int key = 70;
        boolean lastPart = false;
        while (true) {
            // ++pos steps past the length character that precedes each segment (or past the start,
            // since pos begins at -1), then takes segmentLength characters.
            final char[] arr = decodeString.substring(++pos, pos + segmentLength).toCharArray();
            int i = 0;
            do {
                final int mask;
                // The mask cycles through seven values by position, and each character is XORed
                // with key ^ mask, so its result depends on both the block key and its index mod
                // 7.
                switch (i % 7) {
                    case 0:
                        mask = 53;
                        break;
                    case 1:
                        mask = 105;
                        break;
                    case 2:
                        mask = 70;
                        break;
                    case 3:
                        mask = 64;
                        break;
                    case 4:
                        mask = 111;
                        break;
                    case 5:
                        mask = 108;
                        break;
                    default:
                        mask = 21;
                        break;
                }
                arr[i] = (char) (arr[i] ^ (key ^ mask));
                i++;
            } while (i < arr.length);
            decoded[count++] = new String(arr).intern();
            // While characters remain, the character now at pos is read as the next segment's
            // length, taken as its char value.
            if ((pos += segmentLength) < length) {
                segmentLength = decodeString.charAt(pos);
                continue;
            }
            // lastPart becomes true only when the second block starts, so the loop ends once both
            // blocks are consumed.
            if (lastPart) {
                break;
            }
            // continue with the second encoded block
            decodeString = "";
            length = decodeString.length();
            // Length of the second block's first segment is the char value of this literal.
            segmentLength = '&';
            pos = -1;
            key = 92;
            lastPart = true;
        }
        strings = decoded;
        DEFAULT_KEY = strings[11];
        // addOns is created here so the static lookups work before loadAddOns runs; classIds is
        // instead created lazily by registerAddOnClass.
        addOns = new HashMap<>();
    }

    /**
     * Prefix under which this add-on's config section is looked up; the constructor sets it to
     * DEFAULT_KEY.
     */
    protected String KEY;

    private static Map<String, AddOn> addOns;
    private static Map<Class, String> classIds;

    protected Plugin plugin;

    /**
     * AddOns can have their own configuration files
     */
    protected FileConfiguration config;

    /**
     * Returns null when no add-on registered that ID.
     */
    public static AddOn getAddOnWithID(final String id) {
        return addOns.get(id);
    }

    /**
     * View backed by the HashMap, so later registrations appear in it and iteration order is
     * unspecified.
     */
    public static Collection<AddOn> getAddOns() {
        return addOns.values();
    }

    public static void enableAddOns() {
        for (final AddOn addOn : addOns.values()) {
            addOn.onEnable();
        }
    }

    public static void disableAddOns() {
        for (final AddOn addOn : addOns.values()) {
            addOn.onDisable();
        }
    }

    /**
     * Instances passed in are registered before scanned classes, and both use put keyed by getID,
     * so a later add-on with the same ID replaces an earlier one; extra goes unchanged to each
     * scanned add-on's constructor.
     */
    public static void loadAddOns(final JavaPlugin addOnsPlugin, final Object extra, final AddOn... addOnsInstances) {
        final File addOnsDirectory = new File(addOnsPlugin.getDataFolder(), strings[10]);
        if (!(addOnsDirectory.exists())) {
            try {
                addOnsDirectory.mkdir();
            } catch (Exception e) {
                return;
            }
        }
        if (addOns == null) {
            addOns = new HashMap<>();
        }
        // Null entries in the varargs are skipped.
        for (final AddOn addOn : addOnsInstances) {
            if ((addOn == null)) {
                continue;
            }
            registerAddOnClass(addOn.getClass(), addOn.getID());

            TokenEnchantAPI.LOGGER.info(strings[5] + addOn.getID());
            addOns.put(addOn.getID(), addOn);
        }

        // Each discovered subclass needs a public (Plugin, Object) constructor, because
        // getConstructor only finds public constructors.
        final List<Class<? extends AddOn>> out = ClassScanner.scan(AddOn.class, AddOn.class, addOnsDirectory);

        TokenEnchantAPI.LOGGER.info(strings[3] + out.size() + strings[12]);
        for (final Class<? extends AddOn> clazz : out) {
            try {
                final AddOn instance;
                final String className = clazz.getSimpleName();
                TokenEnchantAPI.LOGGER.info(strings[4] + className);

                Class<?>[] types = new Class<?>[]{Plugin.class, Object.class};
                Constructor<?> con = clazz.getConstructor(types);
                Object[] args = new Object[]{addOnsPlugin, extra};
                instance = (AddOn) con.newInstance(args);

                registerAddOnClass(clazz, instance.getID());
                addOns.put(instance.getID(), instance);
            } catch (Throwable thrown) {
                TokenEnchantAPI.LOGGER.info(strings[2] + clazz.getSimpleName() + strings[6]);
                thrown.printStackTrace();
            }
        }
    }

    /**
     * @param clazz The class
     * @param id    The class ID
     */
    protected static void registerAddOnClass(final Class clazz, final String id) {
        // Created on first registration; there is one entry per class, so registering the same
        // class again overwrites its ID.
        if (classIds == null) {
            classIds = new HashMap<>();
        }
        classIds.put(clazz, id);
    }

    public static String getID(final Class clazz) {
        return classIds.get(clazz);
    }

    /**
     * Add your plugin instance here.
     *
     * @param plugin The plugin instance.
     */
    protected AddOn(final Plugin plugin, final Object extra) {
        super();
        KEY = strings[8];
        this.plugin = plugin;
        // KEY ends as DEFAULT_KEY before loadConfigFile runs, which uses it as the section prefix.
        // loadConfigFile also calls the overridable getName during construction, so an override
        // must not rely on subclass fields, which are not set yet.
        KEY = DEFAULT_KEY;
        config = loadConfigFile(this.plugin, KEY, this.getClass());
    }

    /**
     * Set a unique ID for your AddOn.
     *
     * @return a string this Addon will be recognised by.
     */
    protected String getID() {
        // The base value is one fixed table entry, so add-ons that don't override this share a
        // single key in the registry and replace each other.
        return strings[1];
    }

    /**
     * The version of your AddOn.
     *
     * @return the version of this AddOn.
     */
    protected String getVersion() {
        return strings[7];
    }

    /**
     * Set a the TokenEnchant version needed to run the AddOn.
     *
     * @return the required TokenEnchant version.
     */
    protected String requiredTokenEnchantVersion() {
        return strings[13];
    }

    /**
     * Returns the add-on's own YAML file only when it holds a section at add + getName();
     * otherwise, such as for a null class, an absent directory, failed extraction or a missing
     * section, it falls back to plugin.getConfig().
     */
    private FileConfiguration loadConfigFile(final Plugin plugin, final String add, final Class clazz) {
        FileConfiguration efcc = plugin.getConfig();
        if (clazz == null) {
            return efcc;
        }
        // The file name is the class's simple name plus a fixed suffix from the table.
        final String fileName = (getName() + strings[0]);
        final File directory = new File(plugin.getDataFolder(), strings[9]);
        // When the directory is absent it is created, but the main config is still returned; the
        // add-on's file is only read on a later call such as reloadConfig.
        if (!(directory.exists())) {
            try {
                directory.mkdir();
            } catch (Throwable ignored) {
            }
            return efcc;
        }
        File file = new File(directory, fileName);

        if (file == null || !(file.exists())) {
            // copy the default configuration bundled with the add-on
            try {
                ResourceExtractor.extract(clazz, directory, fileName, fileName, false);
                file = new File(directory, fileName);
                // Extraction can leave no file behind, in which case the main config is used.
                if (file == null || !(file.exists())) {
                    return efcc;
                }
                efcc = YamlConfiguration.loadConfiguration(file);
                // The section checked is KEY followed by the class's simple name, so an add-on
                // class named Foo needs a section at KEY + "Foo".
                if (!(efcc.isSet(add + getName()))) {
                    efcc = plugin.getConfig();
                }
            } catch (Throwable ignored) {
            }
            return efcc;
        }
        efcc = YamlConfiguration.loadConfiguration(file);
        if (!(efcc.isSet(add + getName()))) {
            return plugin.getConfig();
        }
        return efcc;
    }

    /**
     * Used in both the config file name and the config section key, so renaming the class changes
     * both.
     */
    protected String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Repeats the constructor's lookup, so a file or directory created during the first load is
     * read now.
     */
    public void reloadConfig() {
        config = loadConfigFile(plugin, KEY, this.getClass());
    }

    /**
     * If a configuration is used then make sure to return it here.
     *
     * @return The most recently loaded configuration.
     */
    protected FileConfiguration getConfig() {
        return config;
    }


    /**
     * Called when the add-ons are enabled
     */
    public void onEnable() {
        // An add-on built without a plugin skips listener registration and loadConfig.
        if (plugin == null) {
            return;
        }
        if (this instanceof Listener) {
            final Listener t = ((Listener) this);
            // The listener goes to ListenerRegistrar.unregister before it is registered with the
            // plugin manager, in that order.
            ListenerRegistrar.unregister(((Listener) this));
            plugin.getServer().getPluginManager().registerEvents(t, plugin);
        }
        // Subclass hook run after listener registration; the base version does nothing.
        loadConfig();
    }

    protected void loadConfig() {
    }

    /**
     * Called when the add-ons are disabled
     */
    public void onDisable() {
        // Handles the listener only; the loaded config is kept.
        if (this instanceof Listener) {
            ListenerRegistrar.unregister(((Listener) this));
        }
    }

    /**
     * Called when a command is used for this AddOn
     *
     * @param sender  The command caller.
     * @param command The command object.
     * @param alias   The alias used.
     * @param args    The arguments is the command
     * @return if this command was a valid usage
     */
    public boolean onCommand(final CommandSender sender, final Command command, final String alias, final String[] args) {
        // By default the command is reported as not handled.
        return false;
    }

    public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias, final String[] args) {
        // By default no completions are offered; null is returned.
        return null;
    }

    public void doHelp(final CommandSender sender) {
    }

    protected static boolean isAllowed(final Permissible sender, final String perm) {
        // Same as perm == null || sender.hasPermission(perm): a null permission allows every
        // sender.
        return ((!(perm != null)) || ((sender.hasPermission(perm))));
    }

    protected ChatColor getAllowed(final Permissible sender, final String perm) {
        // AQUA when the sender holds the permission, GRAY otherwise; perm goes straight to
        // hasPermission.
        return ((sender.hasPermission(perm)) ? ChatColor.AQUA : ChatColor.GRAY);
    }
}
