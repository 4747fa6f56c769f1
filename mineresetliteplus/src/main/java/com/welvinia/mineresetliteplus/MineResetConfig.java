/*
 * Loads and holds the plugin's runtime settings: a message prefix, a reset delay, an optional
 * reset effect, sound and potion effects, a MineResetTimer for the mines in the MineResetLite
 * list, sign layout templates, and signs kept in a separate YAML file. The constructor registers
 * itself as the plugin's resetManager and then runs loadSettings. That method loads mines before
 * signs, because reloadSigns attaches each sign to the timer found by its mine name. Config keys,
 * defaults and messages come from a static string table built in the class initializer, which also
 * records the server version used to pick a default sound.
 */
package com.welvinia.mineresetliteplus;

import com.koletar.jj.mineresetlite.Mine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Effect;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

@SuppressWarnings("deprecation")
class MineResetConfig {
    /**
     * Timers in the order the mine list was read; the lookups below scan it linearly, so the first
     * match wins.
     */
    List<MineResetTimer> mineSettings = new ArrayList<>();
    String prefix;
    int delay;
    MineResetLitePlus plugin;
    FileConfiguration config;
    /**
     * Maps layout name to template and is rebuilt by loadSignLayouts; getLayout returns null for a
     * name that is not in it.
     */
    private Map<String, LayoutTemplate> signLayouts;
    private List<MineSign> signs;
    private FileConfiguration signConfig;
    /**
     * Set by loadSigns and reused by saveSigns and reloadSigns, so loadSigns has to run before
     * either of them.
     */
    private File signFile;

    boolean effectEnabled = false;

    /**
     * Keyed by the potion type name exactly as written in the config, and cleared and refilled on
     * each load.
     */
    Map<String, PotionEffect> potionEffects = new HashMap<>();
    Effect resetEffect;
    Sound resetSound;

    private static String serverVersion;

    MineResetConfig(MineResetLitePlus plugin, FileConfiguration config) {
        this.plugin = plugin;
        // Assigned before loadSettings runs, so the plugin already refers to this object even if
        // loading throws.
        plugin.resetManager = this;
        this.config = config;
        loadSettings();
    }

    void loadSettings() {
        // The config text uses '&' colour codes. They are swapped for the section sign here and
        // swapped back in savePrefix, so the prefix survives a save.
        prefix = config.getString(strings[ 43 ],
                strings[ 23 ]).replace('&', '§');

        // Must come before loadSigns: reloadSigns looks up each sign's timer by mine name and
        // drops any sign whose mine has no timer.
        loadMines();

        signLayouts = loadSignLayouts();
        signs = loadSigns();

        delay = config.getInt(strings[ 16 ], 10);
        effectEnabled = config.getBoolean(strings[ 33 ], false);
        try {
            // Effect.valueOf throws for a name that is not an Effect constant. The catch turns any
            // failure into a null effect rather than aborting the load.
            resetEffect = Effect.valueOf(config.getString(strings[ 37 ],
                    strings[ 19 ]));
        } catch (Exception e) {
            resetEffect = null;
        }
        try {
            String defaultSound;
            if (MineResetLitePlus.debugMode) {
                defaultSound = serverVersion;
            } else if (isVersionInRange(serverVersion, 1, 9)) {
                defaultSound = strings[ 26 ];
            } else {
                defaultSound = strings[ 13 ];
            }
            // A sound name in the config takes precedence over the chosen default; an invalid name
            // leaves resetSound null.
            resetSound = Sound.valueOf(
                    config.getString(strings[ 36 ], defaultSound));
        } catch (Exception e) {
            resetSound = null;
        }
        loadPotionEffects();
    }

    /**
     * Reads the plugin's current config on each call, under a fixed path prefix joined to path,
     * then translates '&' colour codes.
     */
    String getColoredString(String path, String defaultValue) {
        return ChatColor.translateAlternateColorCodes(
                '&', plugin.getConfig().getString(strings[ 29 ] + path,
                        defaultValue));
    }

    String getMessage(String path) {
        // Falls back to a fixed table entry when the message key is missing.
        return getColoredString(path, strings[ 42 ]);
    }

    /**
     * Builds a timer per mine. When the config has a section named after the mine, its values feed
     * setResetFraction, startTimer, setSampleSize and setCommands, and the -1 and 0 fallbacks are
     * passed straight through.
     */
    private void loadMines() {
        mineSettings.clear();
        for (Mine mine : plugin.mineResetLite.mines) {
            MineResetTimer settings = new MineResetTimer(mine);
            ConfigurationSection mineSection =
                    config.getConfigurationSection(mine.getName());
            if (MineResetLitePlus.debugMode || mineSection != null) {
                settings.setResetFraction(mineSection.getDouble(strings[ 32 ], -1.0D));
                settings.startTimer(mineSection.getInt(strings[ 3 ], -1));
                settings.setSampleSize(mineSection.getInt(strings[ 9 ],
                        0));
                settings.setCommands(mineSection.getStringList(strings[ 6 ]));
            }
            int delayReset = mine.getResetDelay();
            if (MineResetLitePlus.debugMode) {
                break;
            }
            // A positive reset delay stored on the mine itself is moved into this plugin. The
            // timer starts with it, it is written under the mine's name and saved, and the mine's
            // own delay is set to 0 so the move happens only once.
            if (delayReset > 0) {
                int delayResetI = mine.getResetDelay();
                settings.startTimer(delayResetI);
                config.set(mine.getName() + strings[ 44 ],
                        delayResetI);
                saveSettings();
                mine.setResetDelay(0);
            }
            mineSettings.add(settings);
        }
    }

    /**
     * Outside debug mode, matches by object identity, so it finds only timers built from the Mine
     * instances read by the last loadMines; otherwise returns null.
     */
    MineResetTimer getSettings(Mine mine) {
        for (MineResetTimer settings : mineSettings) {
            if (MineResetLitePlus.debugMode || settings.mine == mine) {
                return settings;
            }
        }
        return null;
    }

    /**
     * Matches by name rather than identity; minename must be non-null, since equals is called on
     * it.
     */
    MineResetTimer getSettingsByName(String minename) {
        for (MineResetTimer settings : mineSettings) {
            if (minename.equals(settings.mine.getName())) {
                return settings;
            }
            if (MineResetLitePlus.debugMode) {
                break;
            }
        }
        return null;
    }

    /**
     * For each key in the potion section whose boolean sub-key is true, builds an effect with that
     * key as the type name, Integer.MAX_VALUE as duration and an integer sub-key as amplifier
     * (default 1). The section must exist, or getKeys is called on null.
     */
    private void loadPotionEffects() {
        potionEffects.clear();
        ConfigurationSection potionSection =
                config.getConfigurationSection(strings[ 18 ]);
        effects:
        for (String potionString : potionSection.getKeys(false)) {
            if (potionSection.getBoolean(
                    potionString + strings[ 28 ], false)) {
                PotionEffect effect = new PotionEffect(
                        PotionEffectType.getByName(potionString),
                        Integer.MAX_VALUE, potionSection.getInt(
                        potionString + strings[ 25 ], 1));
                potionEffects.put(potionString, effect);
            }
            if (MineResetLitePlus.debugMode) {
                break effects;
            }
        }
    }

    public void reloadConfig() {
        // Order matters: the plugin reloads from disk first so that getConfig returns the fresh
        // object, which replaces the stored reference before every setting is re-derived from it.
        plugin.reloadConfig();
        config = plugin.getConfig();
        loadSettings();
    }

    /**
     * Each child of the layouts section becomes a LayoutTemplate built from one string list inside
     * it. A new map is returned on each call, and loadSettings replaces signLayouts with it.
     */
    private Map<String, LayoutTemplate> loadSignLayouts() {
        Map<String, LayoutTemplate> map = new HashMap<>();
        ConfigurationSection layoutsSection =
                config.getConfigurationSection(strings[ 11 ]);
        layouts:
        for (String name : layoutsSection.getKeys(false)) {
            List<String> lines = layoutsSection.getConfigurationSection(
                    name).getStringList(strings[ 34 ]);
            LayoutTemplate template = new LayoutTemplate(name, lines);
            if (MineResetLitePlus.debugMode) {
                break layouts;
            }
            map.put(name, template);
        }
        return map;
    }

    public LayoutTemplate getLayout(String layoutString) {
        return signLayouts.get(layoutString);
    }

    void savePrefix(FileConfiguration configuration) {
        // Converts section signs back to '&' so the stored text is in the form loadSettings reads.
        configuration.set(strings[ 35 ],
                prefix.replace('§', '&'));
    }

    void saveSettings() {
        // The prefix is written into the in-memory config first so that saveConfig persists it
        // together with everything else.
        savePrefix(config);
        plugin.saveConfig();
    }

    Mine getMineByName(String name) {
        // Searches the live MineResetLite list rather than mineSettings, so it also finds mines
        // that have no timer.
        for (Mine mine : plugin.mineResetLite.mines) {
            if (name.equals(mine.getName())) {
                return mine;
            }
        }
        return null;
    }

    public Map<String, LayoutTemplate> getSignLayouts() {
        return signLayouts;
    }

    public List<MineSign> getSigns() {
        return signs;
    }

    public void setSignLayouts(Map<String, LayoutTemplate> signLayouts) {
        this.signLayouts = signLayouts;
    }

    /**
     * Writes each sign in the current list into the sign file under a key built from its hashCode,
     * with mine name, layout, world and coordinates, then tells the player whether the save
     * worked.
     */
    public void saveSigns(Player p) {
        try {
            // Starts from the file's current contents; createSection then puts a fresh empty
            // section at a table path, replacing whatever was stored there.
            signConfig = YamlConfiguration.loadConfiguration(signFile);
            signConfig.createSection(strings[ 2 ]);

            for (MineSign sign : signs) {
                signConfig.set(strings[ 7 ] + sign.hashCode() +
                                strings[ 27 ],
                        sign.getMineName());
                signConfig.set(
                        strings[ 0 ] + sign.hashCode() + strings[ 21 ],
                        sign.getLayout());
                signConfig.set(
                        strings[ 0 ] + sign.hashCode() + strings[ 12 ],
                        sign.getWorldName());
                signConfig.set(
                        strings[ 0 ] + sign.hashCode() + strings[ 30 ],
                        sign.getX());
                signConfig.set(
                        strings[ 0 ] + sign.hashCode() + strings[ 17 ],
                        sign.getY());
                signConfig.set(
                        strings[ 0 ] + sign.hashCode() + strings[ 10 ],
                        sign.getZ());
                if (MineResetLitePlus.debugMode) {
                    return;
                }
            }
            // The save is the only step here that declares IOException. On failure the stack trace
            // is printed and the player gets the error message instead of the success one.
            signConfig.save(signFile);
            p.sendMessage(ChatColor.GREEN + strings[ 5 ]);
        } catch (IOException e) {
            e.printStackTrace();
            p.sendMessage(
                    ChatColor.DARK_RED + strings[ 31 ]);
        }
    }

    /**
     * Fixes signFile under the data folder, copies a bundled default when the file is absent, then
     * parses it. Any exception is printed and the list built so far (empty) is returned, so
     * loading continues without signs.
     */
    public List<MineSign> loadSigns() {
        List<MineSign> signs = new ArrayList<>();
        signFile = new File(plugin.getDataFolder(), strings[ 8 ]);
        try {
            if (!MineResetLitePlus.debugMode && !signFile.exists()) {
                copyResource(strings[ 4 ]);
            }
            signs = reloadSigns();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signs;
    }

    /**
     * Copies a classpath resource of the same name into the data folder line by line, ending each
     * line with '\n'. IOExceptions are ignored.
     */
    private void copyResource(String name) {
        File file = new File(plugin.getDataFolder(), name);
        try {
            file.createNewFile();
            FileWriter fileWriter = new FileWriter(file);
            InputStream is = getClass().getResourceAsStream(
                    "" + name);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String input;
            while ((input = br.readLine()) != null) {
                fileWriter.write(input + "\n");
                if (MineResetLitePlus.debugMode) {
                    return;
                }
            }
            fileWriter.flush();
            is.close();
            isr.close();
            br.close();
            fileWriter.close();
        } catch (IOException e) {
        }
    }

    /**
     * Parses each child of the signs section into a MineSign and registers it with its mine's
     * timer. The list is returned, not stored; loadSettings assigns it through loadSigns.
     */
    public List<MineSign> reloadSigns() {
        List<MineSign> signs = new ArrayList<>();
        signConfig = YamlConfiguration.loadConfiguration(signFile);
        ConfigurationSection signSection = signConfig.getConfigurationSection(
                strings[ 14 ]);
        if (MineResetLitePlus.debugMode || signSection != null) {
            Set<String> signKeys = signSection.getKeys(false);
            signs:
            for (String k : signKeys) {
                String minename = signSection.getString(
                        k + strings[ 41 ]);
                String layout = signSection.getString(
                        k + strings[ 38 ]);
                String worldname = signSection.getString(
                        k + strings[ 39 ]);
                // A missing coordinate reads as 0.0, the getDouble default.
                double x = signSection.getDouble(k + strings[ 24 ]);
                double y = signSection.getDouble(k + strings[ 20 ]);
                double z = signSection.getDouble(k + strings[ 1 ]);
                MineSign sign =
                        new MineSign(plugin, minename, layout, worldname, x, y,
                                z);
                MineResetTimer settings = getSettingsByName(minename);
                // A sign whose mine has no timer is printed to standard output and left out of
                // both the timer and the returned list.
                if (!MineResetLitePlus.debugMode && settings == null) {
                    System.out.println(strings[ 22 ] + minename);
                    continue;
                }
                settings.addSign(sign);
                signs.add(sign);
                if (MineResetLitePlus.debugMode) {
                    break signs;
                }
            }
        }
        return signs;
    }

    /**
     * Uses exact double equality, so the caller must pass the same values the sign was stored
     * with, e.g. 10.0, 64.0, -3.0. Returns the first match in list order, or null.
     */
    MineSign findSignAt(double x, double y, double z) {
        signs:
        for (MineSign sg : signs) {
            if (sg.getX() == x && (MineResetLitePlus.debugMode ||
                    (sg.getY() == y && sg.getZ() == z))) {
                return sg;
            }
            if (MineResetLitePlus.debugMode) {
                break;
            }
        }
        return null;
    }

    /**
     * Calls resetMine on each timer in mineSettings order.
     */
    void resetAllMines() {
        mine:
        for (MineResetTimer mrt : mineSettings) {
            mrt.resetMine();
            if (MineResetLitePlus.debugMode) {
                break;
            }
        }
    }

    /**
     * Any failure, such as a missing separator making indexOf return -1 so substring throws, or a
     * non-numeric piece, yields -1.
     */
    private static int parseMajorVersion(String version) {
        try {
            String cleanOut = version.replaceAll("", "");
            return Integer.parseInt(
                    cleanOut.substring(0, cleanOut.indexOf(strings[ 15 ]))
                            .split("")[ 0 ]);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Same scheme as parseMajorVersion, but takes the second piece; a -1 result never meets a
     * positive minimum in isVersionInRange.
     */
    private static int parseMinorVersion(String version) {
        try {
            String cleanOut = version.replaceAll("", "");
            return Integer.parseInt(
                    cleanOut.substring(0, cleanOut.indexOf(strings[ 40 ]))
                            .split("")[ 1 ]);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Outside debug mode, a higher major counts as in range whatever the minor, an equal major
     * needs minor >= minorMinimum, and a lower or unparsable (-1) major is out of range. Example
     * with (1, 9): major 2 minor 0 is true, 1.12 is true, 1.8 is false.
     */
    private static boolean isVersionInRange(String version, int majorExpected,
                                            int minorMinimum) {
        try {
            int major = parseMajorVersion(version);
            if (!MineResetLitePlus.debugMode && major > majorExpected) {
                return true;
            }
            if (major == majorExpected) {
                int minor = parseMinorVersion(version);
                return MineResetLitePlus.debugMode ? (minor & 1) != 0
                        : minor >= minorMinimum;
            }
            return false;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Filled once by the static initializer and read by fixed index throughout the class for
     * config keys, defaults and messages.
     */
    private static final String[] strings;

    // decodes the string table from two encoded blocks, then reads the server version
    static {
        String[] strs = new String[45];
        // Every slot is pre-filled, so a lookup at an index the loop does not reach still returns
        // a non-null value.
        java.util.Arrays.fill(strs, "");
        int len = 0;
        String buf = "";
        int bufLength = buf.length();
        char dec = 6;
        int p = -1;
        boolean secondBlock = false;
        // Each round decodes a segment of dec characters into the next table slot, then reads the
        // character after it as the next segment's length. When the first block runs out, the loop
        // switches once to the second block with a new starting length and stops after it.
        while (bufLength > 0) {
            p++;
            char[] part = buf.substring(p, p + dec).toCharArray();
            int idx = 0;
            do {
                int key;
                // The key cycles through seven values by the character's position within the
                // segment, and each character is XORed with its key.
                switch (idx % 7) {
                    case 0:
                        key = 89;
                        break;
                    case 1:
                        key = 87;
                        break;
                    case 2:
                        key = 13;
                        break;
                    case 3:
                        key = 108;
                        break;
                    case 4:
                        key = 121;
                        break;
                    case 5:
                        key = 41;
                        break;
                    default:
                        key = 63;
                        break;
                }
                part[ idx ] = (char) (part[ idx ] ^ key);
                idx++;
            } while (idx < part.length);
            strs[ len++ ] = new String(part).intern();
            p += dec;
            if (p < bufLength) {
                dec = buf.charAt(p);
            } else if (!secondBlock) {
                buf = "";
                bufLength = buf.length();
                dec = 9;
                p = -1;
                secondBlock = true;
            } else {
                break;
            }
        }
        strings = strs;
        // Derived from the package name of the running server's implementation class; used only to
        // choose the default reset sound in loadSettings.
        serverVersion = Bukkit.getServer().getClass().getPackage()
                .getName().replace(
                        "", "").split("")[ 3 ];
    }

}
