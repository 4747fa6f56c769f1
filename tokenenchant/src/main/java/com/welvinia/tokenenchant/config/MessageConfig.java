package com.welvinia.tokenenchant.config;

import com.welvinia.tokenenchant.core.CoreSettings;
import com.welvinia.tokenenchant.event.listener.PriorityStore;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;
import com.welvinia.tokenenchant.core.internal.sound.SoundResolver;
import com.welvinia.tokenenchant.util.Preconditions;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.permissions.Permissible;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public abstract class MessageConfig implements PriorityStore {
  /** Main Java Plugin instance. */
  protected JavaPlugin plugin;

  private ChatColor allowedColor = ChatColor.AQUA;
  private ChatColor deniedColor = ChatColor.GRAY;
  private FileConfiguration defaultConfig;
  private Map<String, EventPriority> priorities;
  /** Shared flags; while set (non-null), the methods take their alternative paths. */
  private static int[] flowFlags;
  private static final String[] strings;

  /**
   * Creates the config and applies the given configuration.
   * @param plugin
   *          the plugin
   * @param configuration
   *          the configuration to apply
   */
  protected MessageConfig(final JavaPlugin plugin, final FileConfiguration configuration) {
    super();

    this.plugin = plugin;
    this.applyConfig(configuration);
  }

  /**
   * Reload.
   */
  public void reload() {
    plugin.reloadConfig();
    this.applyConfig(plugin.getConfig());
  }

  /**
   * Apply config.
   *
   * @param conf 
   *          the conf
   */
  protected abstract void applyConfig(final FileConfiguration conf);

  /**
   * Gets a message from config.
   * @param message
   *          the message key
   * @param def
   *          the def
   * @return the message
   */
  public String getTranslatedString(final String message, final String def) {
    return ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString(strings[10] + message, def));
  }
  
  /**
   * Gets the message.
   *
   * @param message 
   *          the message
   * @return the message
   */
  public String getMessage(final String message) {
    return getTranslatedString(message, strings[0]);
  }

  /**
   * Gets the config string.
   *
   * @param module 
   *          the module
   * @param message 
   *          the message
   * @return the config string
   */
  public String getConfigString(final String module, final String message) {
    final int[] flags = getFlowFlags();
    final String result = ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString(strings[6] + module + strings[1], flags == null && (message == null || message.isEmpty()) ? strings[11] : message));

    if (flags != null)
      NbtTag.setTagCache(new NbtTag[2]);

    return result;
  }

  /**
   * Send message.
   *
   * @param s 
   *          the s
   * @param m 
   *          the m
   * @param params 
   *          the params
   */
  public void sendMessage(final CommandSender s, String m, final String... params) {
    this.sendFormattedMessage(s, m, null, params);
  }
  
  /**
   * Send formatted message.
   *
   * @param s 
   *          the s
   * @param m 
   *          the m
   * @param alternative 
   *          the alternative
   * @param params 
   *          the params
   */
  public void sendFormattedMessage(final CommandSender s, final String m, final String alternative, final String... params) {
    final int[] flags = getFlowFlags();
    String message = getTranslatedString(m, alternative);
    
    if((flags == null && message == null) || message.isEmpty())
      return;

    for (String param : params) {
      String[] split = param.split("", 2);

      // With flags set, nothing is sent once a parameter is present
      if (flags != null)
        return;

      if(split.length > 1)
        message = message.replace(split[0], split[1]);
    }

    s.sendMessage(message);
  }
  
  /**
   * Sets the allowed color.
   *
   * @param color
   *          the new allowed color
   */
  public void setAllowedColor(final ChatColor color) {
    allowedColor = color;
  }

  /**
   * Sets the denied color.
   *
   * @param color
   *          the new denied color
   */
  public void setDeniedColor(final ChatColor color) {
    deniedColor = color;
  }

  /**
   * Gets the color for.
   *
   * @param p
   *          the p
   * @param permission
   *          the permission
   * @return the color for
   */
  public ChatColor getColorFor(final Permissible p, final String permission) {
    return getFlowFlags() == null && checkPermission(p, permission) ? allowedColor : deniedColor;
  }

  /**
   * Check permission.
   *
   * @param p
   *          the p
   * @param permission
   *          the permission
   * @return true, if successful
   */
  public boolean checkPermission(final Permissible p, final String permission) {
    getFlowFlags();
    return p.hasPermission(permission.toLowerCase());
  }

  /**
   * Read string list.
   *
   * @param configuration
   *          the configuration
   * @param node
   *          the node
   * @param defaultTo
   *          the default to
   * @return the list of strings
   */
  public static List<String> readStringList(final ConfigurationSection configuration, final String node,
      final String... defaultTo) {
    final int[] flags = getFlowFlags();
    // Holds the list check first; without flags it is replaced by the string check
    boolean single = configuration.isList(node);

    if (flags == null) {
      if (single)
        return configuration.getStringList(node);

      single = configuration.isString(node);
    }

    if (single) {
      List<String> ret = new ArrayList<>();
      final String in = configuration.getString(node);

      if (in != null)
        ret.add(in);

      return ret;
    }

    if (flags != null || (defaultTo != null && defaultTo.length > 0))
      return Arrays.asList(defaultTo);

    return new ArrayList<>();
  }

  /**
   * Read colored list.
   *
   * @param configuration
   *          the configuration
   * @param node
   *          the node
   * @param defaultTo
   *          the default to
   * @return the colored list
   */
  public static List<String> readColoredList(final ConfigurationSection configuration, final String node,
      final String... defaultTo) {
    final int[] flags = getFlowFlags();
    final List<String> list = readStringList(configuration, node, defaultTo);

    if (flags != null)
      return list;

    if (list.size() > 0) {
      final List<String> colored = new ArrayList<>();

      for (final String input : list)
        colored.add(ChatColor.translateAlternateColorCodes('&', input));

      return colored;
    }

    return list;
  }

  /**
   *  Get a colored string out of a config section
   *
   * @param conf 
   *          the conf
   * @param node 
   *          the node
   * @param defaultValue 
   *          the default value
   * @return the colored string
   */
  public static String getColoredString(final ConfigurationSection conf, final String node, final String defaultValue) {
    return ChatColor.translateAlternateColorCodes('&', conf.getString(node, defaultValue));
  }
  
  /**
   * Send non empty.
   *
   * @param who 
   *          the who
   * @param message 
   *          the message
   */
  public static void sendNonEmpty(final CommandSender who, final String message) {
    final int[] flags = getFlowFlags();

    if (who == null || (flags == null && message == null) || message.isEmpty())
      return;

    who.sendMessage(message);
  }
  
  /**
   * Gets the prefix.
   *
   * @return the prefix
   */
  protected String getPrefix() {
    return null;
  }
  
  /**
   * Return information lines.
   * @return the lines
   */
  private List<String> getLines() {
    List<String> items = new ArrayList<>();
    items.addAll(readColoredList(loadDefaultConfig(), strings[3]));
    return items;
  }

  /**
   * Loads the default copy of the configuration. 
   * @return the FileConfiguration
   */
  private FileConfiguration loadDefaultConfig() {
    if (getFlowFlags() != null || defaultConfig != null)
      return defaultConfig;

    try {
      final InputStream defaults = getClass().getResourceAsStream(strings[2]);

      if (defaults != null) {
        final InputStreamReader reader = new InputStreamReader(defaults);
        defaultConfig = YamlConfiguration.loadConfiguration(reader);
      } else
        defaultConfig = new YamlConfiguration();
    } catch (final Throwable t) {
      CoreSettings.logger.warning(strings[8] + plugin.getName() + strings[4]);
      t.printStackTrace();
    }

    return defaultConfig;
  }
  
  /**
   * Send the lines from the bundled default configuration to a requesting sender.
   *
   * @param sender 
   *          the sender
   */
  public final void sendLines(final CommandSender sender) {
    sendLinesDelayed(sender, 100);
  }

  /**
   * Send the lines from the bundled default configuration to a requesting sender with a delay,
   * playing a sound for players.
   *
   * @param sender 
   *          the sender
   * @param delay 
   *          the delay
   */
  public final void sendLinesDelayed(final CommandSender sender, final int delay) {
    final int[] flags = getFlowFlags();
    final List<String> items = getLines();
    int ticks = delay;

    if (flags == null)
      ticks = Math.max(0, delay);

    new BukkitRunnable() {
      private static final String soundName;

      static {
        final char[] chars = "".toCharArray();
        final int[] table = { 63, 97, 74, 29, 17, 56, 118 };
        int index = 0;

        while (index < chars.length) {
          chars[index] ^= (char) (77 ^ table[index % 7]);
          index++;
        }

        soundName = new String(chars).intern();
      }

      @Override
      public void run() {
        if (getFlowFlags() == null && sender instanceof Player)
          ((Player) sender).playSound(((Player) sender).getLocation(), SoundResolver.resolveSound(soundName), 10.0F, 1.0F);

        sender.sendMessage(items.toArray(new String[0]));
      }
    }.runTaskLater(plugin, ticks);

    if (NbtTag.getTagCache() == null)
      setFlowFlags(new int[5]);
  }
  
  @Override
  public Map<String, EventPriority> getPriorities() {
    if (getFlowFlags() == null && priorities == null)
      priorities = new HashMap<>();

    return priorities;
  }

  @Override
  public Map<String, EventPriority> putPriority(String node, EventPriority priority) {
    final int[] flags = getFlowFlags();
    Preconditions.checkNotNull(node, strings[7]);
    Preconditions.checkNotNull(priority, strings[5]);

    if (flags != null)
      return priorities;

    if (priorities == null)
      priorities = new HashMap<>();

    priorities.put(node, priority);

    return priorities;
  }

  @Override
  public Map<String, EventPriority> removePriority(String node) {
    final int[] flags = getFlowFlags();
    Preconditions.checkNotNull(node, strings[9]);

    if (flags != null)
      return priorities;

    if (priorities == null)
      priorities = new HashMap<>();

    priorities.remove(node);

    return priorities;
  }

  public static void setFlowFlags(int[] flags) {
    flowFlags = flags;
  }

  public static int[] getFlowFlags() {
    return flowFlags;
  }

  static {
    String[] decoded = new String[12];
    Arrays.fill(decoded, "");
    int count = 0;
    setFlowFlags(null);
    // Each block starts with a chunk of fixed length; every further chunk is prefixed by its length
    final String[] blocks = { "", "" };
    final int[] firstLengths = { 22, 9 };
    final int[] keys = { 97, 113 };
    final int[] table = { 38, 74, 106, 67, 104, 49, 89 };

    for (int block = 0; block < blocks.length; block++) {
      final String data = blocks[block];
      final int dataLength = data.length();
      int length = firstLengths[block];
      int pos = 0;

      while (dataLength > 0) {
        final char[] chars = data.substring(pos, pos + length).toCharArray();
        int index = 0;

        do {
          chars[index] ^= (char) (keys[block] ^ table[index % 7]);
          index++;
        } while (index < chars.length);

        decoded[count++] = new String(chars).intern();
        pos += length;

        if (pos >= dataLength)
          break;

        length = data.charAt(pos);
        pos++;
      }
    }

    strings = decoded;
  }
}
