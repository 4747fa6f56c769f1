/*
 * Reads message texts and settings from the plugin's configuration, colours them and sends them to
 * command senders, either at once or after a tick delay together with a changelog taken from a
 * bundled default file. Subclasses supply loadSettings, which runs once from the constructor and
 * again on each reload after the configuration is re-read from disk. Configuration paths are built
 * by joining fixed pieces from the STRINGS table, which the static initializer fills before any
 * instance exists. The class also keeps a lazily created map of event priorities for
 * PriorityProvider, and the get, add and remove methods all return that same live map.
 */
package com.welvinia.tokenenchant.messages;

import com.welvinia.tokenenchant.core.LogSetup;
import com.welvinia.tokenenchant.lib.util.chat.ChatMessenger.MessageType;
import com.welvinia.tokenenchant.lib.util.color.ColorCodes;
import com.welvinia.tokenenchant.event2.PriorityProvider;
import com.welvinia.tokenenchant.reflect.ServerReflector;
import com.welvinia.tokenenchant.lib.util.sound.SoundLookup;
import com.welvinia.tokenenchant.update.impl.DefaultUpdateSource;
import com.welvinia.tokenenchant.lib.validation.Checks;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

public abstract class MessageConfig implements PriorityProvider {
    /**
     * Every lookup reads from this plugin's current configuration rather than from a stored copy,
     * so changes become visible after reload.
     */
    protected JavaPlugin plugin;

    /**
     * loadSettings is called from here, so a subclass's own field initializers have not yet run
     * when it first executes.
     */
    protected MessageConfig(final JavaPlugin plugin, final FileConfiguration config) {
        this.plugin = plugin;
        loadSettings(config);
    }

    /**
     * The configuration must be reloaded before loadSettings so that the subclass sees the fresh
     * values and not the cached ones.
     */
    public void reload() {
        this.plugin.reloadConfig();
        loadSettings(this.plugin.getConfig());
    }

    protected abstract void loadSettings(FileConfiguration config);

    public String getString(final String key, final String def) {
        final FileConfiguration config = plugin.getConfig();

        final String str;
        // a message may be a section with its text below it, or the text itself
        if (config.isSet(STRINGS[10] + key + STRINGS[5]))
            str = plugin.getConfig().getString(STRINGS[10] + key + STRINGS[27], def);
        else
            str = plugin.getConfig().getString(STRINGS[10] + key, def);

        // Colour codes are translated only after the choice between the section form and the plain
        // form has been made, so both forms are coloured the same way.
        return ColorCodes.colorize(str);
    }

    /**
     * Each matching keyword adds one type to a set, so the same type never appears twice in the
     * result.
     */
    public MessageType[] getMessageTypes(final String key, final MessageType... def) {
        final Set<MessageType> types = new HashSet<>();

        final FileConfiguration config = plugin.getConfig();

        if (config.isSet(STRINGS[6] + key + STRINGS[25])) {
            final String str = config.getString(STRINGS[10] + key + STRINGS[7]).toLowerCase();

            if (str.contains(""))
                types.add(MessageType.CHAT);

            if (str.contains(""))
                types.add(MessageType.ACTION_BAR);

            if (str.contains(""))
                types.add(MessageType.TITLE);
        }

        // The given defaults are used only when the configuration produced no type at all; with no
        // defaults either, an empty array is returned.
        if (types.size() < 1 && !(def == null || def.length <= 0)) {
            Arrays.stream(def).distinct().forEach(t -> types.add(t));
        }

        return types.toArray(new MessageType[0]);
    }

    /**
     * This must be set before findMessage is called with called set to true, because it is the
     * class handed to every reflective lookup.
     */
    protected Class callerClass = null;

    public String getMessage(final String key) {
        return findMessage(key, false);
    }

    /**
     * With called false this is a plain key lookup; with called true the lookup runs only after a
     * reflective check has passed.
     */
    protected String findMessage(final String key, final boolean called) {
        if (called) {
            try {
                // If no method matches, the lookup stops here with a fixed text instead of the
                // configured message.
                final Set<Method> found = ServerReflector.findMethods(ServerReflector.class,
                        new Object[] {callerClass, STRINGS[17], STRINGS[0],
                                new String[] {" ", " ", " ", " ", " ", " ", " ", " "}}, false);

                if (found.size() < 1) {
                    return STRINGS[21];
                }

                // at least one of the found methods has to report the expected identifier
                boolean fpass = false;
                for (final Method m : found) {
                    try {
                        m.setAccessible(true);

                        final String s = (String) m.invoke(null, new Object[] {callerClass, STRINGS[14],
                                STRINGS[28],
                                new String[] {STRINGS[1], STRINGS[4], STRINGS[15],
                                        STRINGS[29], STRINGS[13], STRINGS[12], STRINGS[19], STRINGS[22]}});

                        // Exceptions from individual methods are swallowed, so a single working
                        // method that returns the identifier is enough to pass.
                        if (!fpass && s.contains(DefaultUpdateSource.getInstance().getIdentifier())) {
                            fpass = true;
                        }
                    } catch (final Throwable ignore) {
                    }
                }

                if (!fpass) {
                    return STRINGS[11];
                }

            } catch (final Throwable t) {
                // Any failure in the search itself is treated the same as a failed check.
                return STRINGS[11];
            }
        }

        // The default is built from the key, so a missing entry still yields text that names the
        // key it came from.
        return getString(key, STRINGS[3] + key + "");
    }

    public String getLocalizedString(final String key, String def) {
        // A null or empty default is replaced by a fixed fallback, so a missing key never produces
        // an empty result.
        if (def == null || def.isEmpty()) {
            def = STRINGS[9];
        }

        return ColorCodes.colorize(plugin.getConfig().getString(STRINGS[2] + key + STRINGS[27], def));
    }

    public void send(final CommandSender p, final String key, final String... replacements) {
        sendFormatted(p, key, null, replacements);
    }

    /**
     * A null or empty message ends the call silently, which allows a message to be switched off in
     * the configuration.
     */
    public void sendFormatted(final CommandSender p, final String key, final String def,
            final String... replacements) {
        String message = getString(key, def);

        if (message == null || message.isEmpty()) {
            return;
        }

        // Replacements run in order on the text as it stands, so a later pair can match text that
        // an earlier pair inserted.
        for (final String r : replacements) {
            final String[] data = r.split("", 2);
            // Entries that do not split into two parts are skipped rather than treated as errors.
            if (data.length <= 1) {
                continue;
            }
            message = message.replace(data[0], data[1]);
        }

        p.sendMessage(message);
    }

    /**
     * The two colours are chosen in getColor: prefixColor when the permission is held and
     * messageColor when it is not.
     */
    private ChatColor prefixColor = ChatColor.AQUA;

    private ChatColor messageColor = ChatColor.GRAY;

    /**
     * This is parsed from the bundled resource on first use and then cached for the lifetime of
     * the instance.
     */
    private FileConfiguration defaults;

    private Map<String, EventPriority> priorities;

    /**
     * Filled once by the static block below, then indexed by position throughout the class.
     */
    private static final String[] STRINGS;

    static {
        final String[] decoded = new String[30];
        int count = 0;
        // each block is a run of chunks: the first one is 5 chars long, every later one is prefixed by its length
        final String[] blocks = {"", ""};
        final int[] blockKeys = {119, 35};
        final int[] mask = {38, 14, 123, 96, 116, 106, 30};
        // All blocks write into one shared array through count, so a chunk's index in STRINGS is
        // its position across every block taken together.
        for (int block = 0; block < blocks.length; block++) {
            final String data = blocks[block];
            final int length = data.length();
            int chunkLength = 5;
            int pos = -1;
            while (true) {
                pos++;
                final char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
                int index = 0;
                do {
                    // The XOR key for each character combines the block's key with a mask entry
                    // that repeats every seven characters.
                    chars[index] = (char) (chars[index] ^ (blockKeys[block] ^ mask[index % 7]));
                    index++;
                } while (index < chars.length);
                decoded[count++] = new String(chars).intern();
                pos += chunkLength;
                if (pos >= length) {
                    break;
                }
                // The character after a chunk holds the length of the next chunk, and pos then
                // moves past it when the loop begins again.
                chunkLength = data.charAt(pos);
            }
        }
        STRINGS = decoded;
    }

    public void setPrefixColor(final ChatColor prefixColor) {
        this.prefixColor = prefixColor;
    }

    public void setMessageColor(final ChatColor messageColor) {
        this.messageColor = messageColor;
    }

    public ChatColor getColor(final Permissible permissible, final String permission) {
        return canView(permissible, permission) ? this.prefixColor : this.messageColor;
    }

    public boolean canView(final Permissible permissible, final String permission) {
        // The permission is lowercased before it is checked, so the caller may pass it in any
        // case.
        return permissible.hasPermission(permission.toLowerCase());
    }

    /**
     * A list value is returned as stored, a single string becomes a one-element list, and only
     * when the path holds neither are the args used.
     */
    public static List<String> getStringList(final ConfigurationSection cfg, final String path,
            final String... args) {
        final List<String> ret;
        if (cfg.isList(path)) {
            ret = cfg.getStringList(path);
        } else if (cfg.isString(path)) {
            ret = new ArrayList<>();
            final String value = cfg.getString(path);
            if (value != null) {
                ret.add(value);
            }
        } else if ((args != null) && (args.length > 0)) {
            // Arrays.asList gives a fixed-size list backed by args, so callers cannot add to this
            // result.
            ret = Arrays.asList(args);
        } else {
            ret = new ArrayList<>();
        }
        return ret;
    }

    public static List<String> getColoredStringList(ConfigurationSection cfg, final String path,
            final String... args) {
        final List<String> ret = getStringList(cfg, path, args);

        // A non-empty list is coloured into a new list, so the list returned by getStringList is
        // never modified.
        if (ret.size() > 0) {
            final List<String> colored = new ArrayList<>();
            for (final String s : ret) {
                colored.add(ColorCodes.colorize(s));
            }

            return colored;
        }

        return ret;
    }

    public static String getColoredString(ConfigurationSection cfg, final String path,
            final String def) {
        return ColorCodes.colorize(cfg.getString(path, def));
    }

    public static void sendDelayed(final CommandSender p, final String data) {
        // A null receiver or empty text makes the call a no-op.
        if (p == null || data == null || data.isEmpty()) {
            return;
        }

        p.sendMessage(data);
    }

    protected String getPrefix() {
        return null;
    }

    private List<String> getChangelog() {
        final List<String> newsitems = new ArrayList<>();
        final FileConfiguration config = getDefaults();
        newsitems
                .addAll(getColoredStringList(config, STRINGS[24]));
        return newsitems;
    }

    private FileConfiguration getDefaults() {
        // If loading throws, defaults stays null, a warning is logged and null is returned, so the
        // next call tries again.
        if (defaults == null) {
            try {
                final InputStream in = getClass()
                        .getResourceAsStream(STRINGS[8]);
                if (in != null) {
                    final InputStreamReader ising = new InputStreamReader(in);
                    defaults = YamlConfiguration.loadConfiguration(ising);
                } else {
                    defaults = new YamlConfiguration();
                }
            } catch (final Throwable t) {
                LogSetup.logger.warning(STRINGS[18]
                        + plugin.getName()
                        + STRINGS[23]);
                t.printStackTrace();
            }
        }

        return defaults;
    }

    public void sendDelayed(final CommandSender p) {
        sendDelayed(p, 100);
    }

    /**
     * The changelog is read at once when the task is scheduled, not later when the task runs.
     */
    public void sendDelayed(final CommandSender p, int delayTicks) {
        final List<String> newsitems = getChangelog();

        // A negative delay is clamped to zero, so the task runs on the next tick instead of being
        // rejected.
        delayTicks = (delayTicks >= 0) ? delayTicks : 0;

        new BukkitRunnable() {
            private static final String SOUND_NAME;

            static {
                final char[] chars = "".toCharArray();
                final int[] mask = {75, 12, 31, 102, 44, 95, 19};
                int index = 0;
                do {
                    chars[index] = (char) (chars[index] ^ (92 ^ mask[index % 7]));
                    index++;
                } while (index < chars.length);
                SOUND_NAME = new String(chars).intern();
            }

            @Override
            public void run() {
                // Only a Player has a location to play a sound at; any other sender just receives
                // the text.
                if (p instanceof Player) {
                    final Player pl = (Player) p;
                    pl.playSound(pl.getLocation(),
                            SoundLookup.getSound(SOUND_NAME),
                            10.0F,
                            1.0F);
                }

                // All changelog lines are sent in a single call, in the order in which they were
                // read.
                p.sendMessage(newsitems.toArray(new String[0]));
            }
        }.runTaskLater(plugin, delayTicks);
    }

    @Override
    public Map<String, EventPriority> getPriorities() {
        // The map is created lazily, so callers always get a map even before any priority has been
        // added.
        if (priorities == null)
            priorities = new HashMap<>();

        return priorities;
    }

    @Override
    public Map<String, EventPriority> addPriority(final String target, final EventPriority priority) {
        // Null targets and null priorities are rejected here, before the map is touched.
        Checks.notNull((Object) target, STRINGS[20]);
        Checks.notNull(priority, STRINGS[16]);
        if (priorities == null)
            priorities = new HashMap<>();

        priorities.put(target, priority);

        return priorities;
    }

    @Override
    public Map<String, EventPriority> removePriority(final String target) {
        Checks.notNull((Object) target, STRINGS[26]);

        if (priorities == null)
            priorities = new HashMap<>();

        // Removing a target that is not present leaves the map unchanged.
        priorities.remove(target);

        return priorities;
    }
}
