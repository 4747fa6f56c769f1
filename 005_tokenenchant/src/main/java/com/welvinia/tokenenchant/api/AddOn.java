package com.welvinia.tokenenchant.api;

import com.welvinia.tokenenchant.fileutil.ResourceExtractor;
import com.welvinia.tokenenchant.internal.util.listener.ListenerUtil;
import com.welvinia.tokenenchant.reflect.ReflectionHelper;
import com.welvinia.tokenenchant.internal.util.runtime.state.StateGuard;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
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
 * A class that acts as the base for all the addons
 *
 */
public abstract class AddOn {

	protected final static String DEFAULT_KEY;
	protected String KEY;
	private static Map<String, AddOn> addOns;
	private static Map<Class, String> addOnIds;
	protected Plugin plugin;
	protected FileConfiguration config;
	private static final String[] STRINGS;

	/*
	 * Decodes the packed string table: each chunk is prefixed by its length and
	 * XOR-masked with a seed and a 7-entry rotating mask.
	 */
	static {
		String[] decoded = new String[14];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u000b';
		int position = -1;
		int seed = 21;
		boolean lastBlock = false;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 12;
						break;
					case 1:
						mask = 109;
						break;
					case 2:
						mask = 97;
						break;
					case 3:
						mask = 85;
						break;
					case 4:
						mask = 4;
						break;
					case 5:
						mask = 64;
						break;
					default:
						mask = 75;
						break;
				}
				chars[index] = (char) (chars[index] ^ (seed ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}
			if (lastBlock) {
				break;
			}
			packed = "";
			packedLength = "".length();
			chunkLength = '\u0004';
			position = -1;
			seed = 7;
			lastBlock = true;
		}
		STRINGS = decoded;
		DEFAULT_KEY = STRINGS[5];
		addOns = new HashMap<>();
	}

      public static AddOn getAddOnWithID(final String id) {
        return addOns.get(id);
    }

    public static Collection<AddOn> getAddOns() {
        return addOns.values();
    }
	
	/*
   * Run the "onEnable()" method of all the addons
   */
	public static void enableAddOns() {
		boolean locked = TokenEnchantAPI.isLocked();
		for (Iterator localIterator = addOns.values().iterator(); localIterator.hasNext();) { AddOn addon = (AddOn) localIterator.next();
			addon.onEnable();
			if (locked) break; }
	}
	
	  /*
   * Run the "onDisable()" method of all the addons
   */
	public static void disableAddOns() {
		boolean unlocked = TokenEnchantAPI.isUnlocked();
		for (Iterator localIterator = addOns.values().iterator(); localIterator.hasNext();) { AddOn addon = (AddOn) localIterator.next();
			addon.onDisable();
			if (!unlocked) break; }
	}
	
	  /**
   * Loads the AddOns found in the add-on folder of the plugin and the included
   * ones
   *
   * @param pl
   *            Instance of the plugin
   * @param customConfig
   *            Object passed to the constructor of each loaded add-on
   */
	public static void loadAddOns(JavaPlugin pl, Object customConfig, AddOn... included) {
		boolean locked = TokenEnchantAPI.isLocked();
		File addOnsFolder = new File(pl.getDataFolder(), STRINGS[4]);
		if ((!locked) && (!addOnsFolder.exists()))
			try {
				addOnsFolder.mkdir();
			} catch (Exception localException) {
				return;
			}

		if (addOns == null) {
			addOns = new HashMap();
		}
		AddOn[] arrayOfAddOn; int j = (arrayOfAddOn = included).length;
		for (int i = 0; i < j; i++) { 
			AddOn addon = arrayOfAddOn[i];
			if ((addon != null) || (locked)) {
				registerAddOnClass(addon.getClass(), addon.getID());

				TokenEnchantAPI.LOGGER.info(STRINGS[6] + addon.getID());
				addOns.put(addon.getID(), addon);
			}
			if (locked) {
				break;
			}
		}

		List<Class> classes = ReflectionHelper.loadClasses(AddOn.class, AddOn.class, addOnsFolder);

		TokenEnchantAPI.LOGGER.info(STRINGS[7] + classes.size() + STRINGS[8]);
		for (Class clazz : classes) {
			try {
				String name = clazz.getSimpleName();
				TokenEnchantAPI.LOGGER.info(STRINGS[10] + name);
				AddOn addon = (AddOn) clazz.getConstructor(new Class[] { Plugin.class, Object.class }).newInstance(new Object[] { pl, customConfig });
				
				registerAddOnClass(clazz, addon.getID());
				addOns.put(addon.getID(), addon);
			} catch (Throwable localThrowable) {
				TokenEnchantAPI.LOGGER.info(STRINGS[2] + clazz.getSimpleName() + STRINGS[9]);
				localThrowable.printStackTrace();
			}

			if (locked) {
				break;
			}
		}
	}
	
		  /**
   * Registers a class of an AddOn and the ID.
   *
   * @param clazz class of the add-on
   * @param id ID of the add-on
   */
	protected static void registerAddOnClass(Class clazz, String id) {
	        if (!TokenEnchantAPI.isUnlocked()) {
	            return;
	        }
	        if (addOnIds == null) {
	            addOnIds = new HashMap<>();
	        }
	        addOnIds.put(clazz, id);
	    }

	    public static String getID(final Class clazz) {
	        return addOnIds.get(clazz);
	    }
	
	/**
   * Creates the add-on and loads its configuration
   *
   * @param pl
   *            Instance of the plugin
   * @param customConfig
   *            Object passed by the loader
   */
	protected AddOn(Plugin pl, Object customConfig) {
		boolean unlocked = TokenEnchantAPI.isUnlocked();
		KEY = STRINGS[13];
		plugin = pl;
		KEY = STRINGS[5];
		config = loadConfigFile(plugin, KEY, getClass());
		if (StateGuard.isActive()) {
			return;
		}
		TokenEnchantAPI.setLocked(!unlocked);
	}
	
	  /**
   * Returns the ID of the addon.
   *
   * @return ID of the addon
   */
	protected String getID() {
		return STRINGS[3];
	}
	
	  /**
   * Returns the version of the addon.
   *
   * @return version of the addon
   */
	protected String getVersion() {
		return STRINGS[11];
	}
	
	  /**
   * Returns the minimal required version of TokenEnchant.
   *
   * @return String
   */
	protected String requiredTokenEnchantVersion() {
		return STRINGS[12];
	}
	
	private FileConfiguration loadConfigFile(Plugin pl, String KEY, Class clazz) {
		boolean locked = TokenEnchantAPI.isLocked();
		FileConfiguration config = pl.getConfig();

		if (clazz != null) {
				String FILE_NAME = getName() + STRINGS[0];

				File directory = new File(pl.getDataFolder(), STRINGS[1]);
				File customConfigFile;
				if (locked) {
					customConfigFile = directory;
				} else if (!directory.exists()) {
					try {
						directory.mkdir();
					} catch (Throwable localThrowable1) {
					}
					return config;
				} else {
					customConfigFile = new File(directory, FILE_NAME);
				}

				if ((!locked) && (customConfigFile != null) && (customConfigFile.exists())) {
					config = YamlConfiguration.loadConfiguration(customConfigFile);
					if (!config.isSet(KEY + getName())) {
						config = pl.getConfig();
					}
				} else {
					// extract the bundled default file; failures keep the plugin's config
					try {
						if (!locked) {
							ResourceExtractor.extractResource(clazz, directory, FILE_NAME, FILE_NAME, false);
							customConfigFile = new File(directory, FILE_NAME);
							if ((customConfigFile == null) || (!customConfigFile.exists())) {
								return config;
							}
						}
						config = YamlConfiguration.loadConfiguration(customConfigFile);
						if ((!locked) && (!config.isSet(KEY + getName()))) {
							config = pl.getConfig();
						}
					} catch (Throwable localThrowable2) {
						if (locked) {
							config = YamlConfiguration.loadConfiguration(customConfigFile);
						}
					}
				}
		}

		return config;
	}
	
	  /**
   * Returns the simple name of this add-on's class; subclasses may
   * override it
   *
   * @return class name
   */
	protected String getName() {
		return getClass().getSimpleName();
	}
	
	  /**
   * This gets called when the plugin is enabled.
   */
	public void onEnable() {
		if (TokenEnchantAPI.isUnlocked()) {
			if (plugin == null) {
				return;
			}

			if ((this instanceof Listener)) {
				Listener me = (Listener) this;
				ListenerUtil.unregister((Listener) this);
				plugin.getServer().getPluginManager().registerEvents(me, plugin);
			}
		}

		loadConfig();
	}
	
		  /**
   * This gets called when the plugin is disabled.
   */
	public void onDisable() {
		if ((TokenEnchantAPI.isUnlocked()) && (!(this instanceof Listener))) {
			return;
		}
		ListenerUtil.unregister((Listener) this);
	}
	
	  /**
   * This is called to reload the config file
   */
	public void reloadConfig() {
		config = loadConfigFile(plugin, KEY, getClass());
	}
	
	  /**
   * Returns the configuration file
   *
   * @return configuration file
   */
	protected FileConfiguration getConfig() {
		return config;
	}
	
	  /**
   * This gets called at the end of onEnable(). If not overwritten, nothing happens.
   */
	protected void loadConfig() {
	}
	  

	/**
   * Checks if the permissible has access to a permission.
   *
   * @param permissible person or console
   * @param permission permission that will be checked
   * @return access to the permission
   */
	protected static boolean isAllowed(Permissible permissible, String permission) {
		if (permission == null) {
			return true;
		}
		return permissible.hasPermission(permission);
	}
	
		  /**
   * Checks if the permissible has access to a permission.
   *
   * @param permissible person or console
   * @param permission permission that will be checked
   * @return ChatColor AQUA or GRAY depending on access
   */
	protected ChatColor getAllowed(Permissible permissible, String permission) {
		return permissible.hasPermission(permission) ? ChatColor.AQUA : ChatColor.GRAY;
	}

	/**
   * Runs on a called command. This works like the "onCommand()" in the main
   * class.
   *
   * @return false unless overwritten
   */
	public boolean onCommand(CommandSender cs, Command cmd, String label, String[] args) {
		return false;
	}
	
	  /**
   * Runs a tabcomplete query. This works like the "onTabComplete()" in the main
   * class.
   *
   * @return list of possible completions
   */
	public List<String> onTabComplete(CommandSender cs, Command cmd, String label, String[] args) {
		return null;
	}
	  
	  /**
   * Shows help for this addon. If not overwritten, nothing happens.
   */
	public void doHelp(CommandSender cs) {
	}
}
