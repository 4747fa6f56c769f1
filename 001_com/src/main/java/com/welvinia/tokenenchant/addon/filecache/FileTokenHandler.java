/*
 * Keeps token balances in one data file per player UUID inside a folder under the plugin's data
 * directory, and caches balances of loaded players in a map keyed by UUID string. Setup creates
 * that folder and copies balances from an older single config file into per-player files, unless a
 * flag in that config is already set. Joining players are read into the cache and leaving players
 * are written back. Balance changes fire a change event whose result is stored, while offline
 * players are loaded, updated, saved and dropped in one call. A background scan started by reload
 * builds a map ordered by balance for the ranking methods, and the handler reports itself
 * supported only after that scan ends.
 */
package com.welvinia.tokenenchant.addon.filecache;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.TokenHandlerType;
import com.welvinia.tokenenchant.event.TETokenChangeEvent;
import com.welvinia.tokenenchant.player.offline.PlayerDataFile;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class FileTokenHandler extends TokenHandler {

    public FileTokenHandler(final Plugin plugin, final Object options) {
        super(plugin, options);
    }
    
    /**
     * Cache keyed by UUID string, filled by cacheBalance and the config copy, and emptied per
     * player by onQuit; setup must create it before any other method runs.
     */
    private Map<String, Double> balances;
    
    @Override
    public boolean isSupported() {
        // The flag is cleared at the start of reload and set only when its background scan
        // finishes.
        return loaded;
    }

    @Override
    protected boolean setup(final Plugin plugin) {
        this.balances = new HashMap<>();

        this.dataDir = new File(plugin.getDataFolder(), STRINGS[0]);
        // A failed mkdir is only logged; setup still reports success.
        if (!dataDir.exists() && !dataDir.mkdir()) {
            TokenEnchant.LOGGER.severe(STRINGS[6]);
        }
        
        // The copy runs after the map exists because it fills balances and saves through it.
        this.loadConfig2();  
        
        return true;
    }

    @Override
    public TokenHandlerType getHandlerType() {
        return TokenHandlerType.TOKEN;
    }
    
    @Override
    protected String getID() {
        return STRINGS[5];
    }
    
    @Override
    public void onEnable() {
        super.onEnable();

        // Runs after the parent's enable, so players already online get cached and getBalance can
        // serve them from memory.
        this.loadOnlinePlayers();
    }
    
    protected void loadOnlinePlayers() {
        // Load data for loaded players.
        for (Player pl : Bukkit.getOnlinePlayers()) {
            cacheBalance(pl.getUniqueId());
        }
    }
    
    @Override
    public void onDisable() {
        super.onDisable();

        // Writes each online player's cached balance; the entries stay in the map.
        this.saveOnlinePlayers();
    }
    
    @Override
    public void onJoin(final OfflinePlayer player) {
        this.cacheBalance(player.getUniqueId());
    }
    
    @Override
    public double getBalance(final OfflinePlayer offlinePlayer) {
        double rv = 0D;
        try {
            // Memory is used only when the player is online and has a cache entry; otherwise the
            // file is read on each call. Any error, including a missing account, yields 0.
            if(offlinePlayer.isOnline() && balances.containsKey(offlinePlayer.getUniqueId().toString())) {
                rv = balances.get(offlinePlayer.getUniqueId().toString());
            } else {
                rv = readBalance(offlinePlayer.getUniqueId());
            }
        } catch (final Throwable ex) {
            // Account not found, so return default (0.0D)
        }
        return rv;
    }

    @Override
    public double setBalance(final OfflinePlayer offlinePlayer, double newValue) {
        // Negative targets are clamped, so setBalance(p, -3) requests 0.
        if (newValue < 0D) {
            newValue = 0D;
        }
        double oldValue = getBalance(offlinePlayer);
        TETokenChangeEvent tce = this.fireChangeEvent(offlinePlayer, oldValue, newValue);
        
        // A cancelled event stores nothing but still returns the requested, clamped value, not the
        // old one.
        if (tce.isCancelled()) {
            return newValue;
        }
        
        if (offlinePlayer.isOnline()) {
            // A listener may replace the value, so the stored value comes from the event and is
            // stored as is.
            newValue = tce.getNewTokenValue();
            balances.put(offlinePlayer.getUniqueId().toString(), newValue);
        } else {
            // The offline player is cached from file first, then updated, saved by onPlayerLeave
            // and dropped by onQuit, so no cache entry stays behind.
            cacheBalance(offlinePlayer.getUniqueId());
            newValue = tce.getNewTokenValue();
            balances.put(offlinePlayer.getUniqueId().toString(), newValue);
            this.onPlayerLeave(offlinePlayer);
            this.onQuit(offlinePlayer);
        }
        
        // For online players this writes the new value to disk at once; for offline ones the entry
        // was already removed, so saveBalance writes nothing.
        this.onPlayerLeave(offlinePlayer);
        
        return newValue;
    }

    @Override
    public double deposit(final OfflinePlayer offlinePlayer, final double add) {
        // The added amount goes through applyMultiplier first, and the sum then goes to
        // setBalance, which clamps it and fires the event.
        double amount = applyMultiplier(offlinePlayer, add);
        return setBalance(offlinePlayer, getBalance(offlinePlayer) + amount);
    }

    @Override
    public double withdraw(final OfflinePlayer offlinePlayer, double remove) {
        // The sign is ignored: withdraw(p, -5) and withdraw(p, 5) both remove 5, and a balance of
        // 3 ends at 0 because setBalance clamps -2.
        if (remove < 0) {
            remove *= -1;
        }

        return setBalance(offlinePlayer, getBalance(offlinePlayer) - remove);        
    }

    /**
     * Folder holding the per-player files; set in setup and used by every load, save and scan.
     */
    File dataDir;
    
    /**
     * Shared by the reload scan and assigned at the end of the static block, after the table it
     * reads is built.
     */
    static FilenameFilter playerFileFilter;
    
    /**
     * Ranking map from balance to player, built by reload; equal balances share one key, so only
     * the last file read with that balance is kept.
     */
    TreeMap<Double, OfflinePlayer> topBalances;

    /**
     * Eighteen text entries for file suffixes, config keys and log messages, used by index
     * throughout the class.
     */
    private static final String[] STRINGS;

    // Decodes the packed string table
    static {
        final String[] values = new String[18];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 8;
        int pos = -1;
        int key = 118;
        boolean lastPart = false;
        // Each chunk is XORed character by character with the key combined with a mask that
        // repeats every seven positions; the character after a chunk gives the next chunk's
        // length, and a second source with its own key follows the first.
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 8;
                        break;
                    case 1:
                        mask = 90;
                        break;
                    case 2:
                        mask = 126;
                        break;
                    case 3:
                        mask = 79;
                        break;
                    case 4:
                        mask = 93;
                        break;
                    case 5:
                        mask = 53;
                        break;
                    default:
                        mask = 45;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            values[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = 6;
            pos = -1;
            key = 26;
            lastPart = true;
        }
        STRINGS = values;
        FileTokenHandler.playerFileFilter = (file, name) -> {
            // Accepts names whose lower-cased form ends with table entry 2, the suffix
            // readBalanceFromFile appends.
            return name.toLowerCase().endsWith(FileTokenHandler.STRINGS[2]);
        };
    }
    
    /**
     * Strips the directory and the last extension. For "data\abc.yml" the backslash is at 4 and
     * the dot at 8, giving "abc". With no dot after the last separator only the directory is
     * removed, and null gives null.
     */
    static String baseName(final String fileName) {
        if (fileName == null) {
            return null;
        }
        int index = fileName.lastIndexOf('.');
        // A backslash takes precedence; '/' is searched only when there is none.
        int slash = fileName.lastIndexOf('\\');
        if (slash == -1) {
            slash = fileName.lastIndexOf('/');
        }

        if (index > slash) {
            return fileName.substring(slash > 0 ? slash + 1 : 0, index);
        }
        return fileName.substring(slash > 0 ? slash + 1 : 0);
    }

    /**
     * Non-null while the background scan runs; reload uses it so it does not start a second scan.
     */
    BukkitTask loadTask;
    
    boolean loaded;

    @Override
    public void reload() {
        // Ranking is marked unavailable and reset before the running-task check, so a scan already
        // in progress keeps filling the new map through the field and sets the flag when done.
        this.loaded = false;
        
        this.topBalances = new TreeMap<>();
        
        if(loadTask != null) {
            return;
        }

        // The scan runs off the main thread via the Bukkit scheduler; for each matching file it
        // reads the balance and parses the file's base name as a UUID to find the player.
        this.loadTask = new BukkitRunnable() {
            @Override
            public void run() {
                // List all files in the data dir
                final File[] fileNames = dataDir.listFiles(FileTokenHandler.playerFileFilter);
                for (int i = 0; i < fileNames.length; i++) {
                    File file = fileNames[i];
                    
                    PlayerDataFile pdf = new PlayerDataFile(file);
                    pdf.load();
                    double balance = pdf.getDouble(balanceKey, 0.0D);
                    OfflinePlayer offlineP = Bukkit.getOfflinePlayer(
                            UUID.fromString(FileTokenHandler.baseName(file.getName())));
                    topBalances.put(balance, offlineP);
                }
                
                // Set last so getAllPlayers and isSupported only see a finished map; clearing the
                // handle lets a later reload start a new scan.
                loaded = true;
                loadTask = null;
            }

            // Key under which the scan reads balances, set once in the static block below.
            private static final String balanceKey;

            // Decodes the stored key
            static {
                char[] chars = "".toCharArray();
                int index = 0;
                do {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 112;
                            break;
                        case 1:
                            mask = 110;
                            break;
                        case 2:
                            mask = 43;
                            break;
                        case 3:
                            mask = 70;
                            break;
                        case 4:
                            mask = 69;
                            break;
                        case 5:
                            mask = 103;
                            break;
                        default:
                            mask = 83;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (86 ^ mask));
                    index++;
                } while (index < chars.length);
                balanceKey = new String(chars).intern();
            }
            
        }.runTaskAsynchronously(plugin);
    }

    @Override
    public OfflinePlayer[] getAllPlayers() {
        // descendingMap puts the highest balance first; before the scan finishes the method
        // returns null.
        Collection<OfflinePlayer> coll = topBalances.descendingMap().values();
        return loaded ? coll.toArray(new OfflinePlayer[0]) : null;
    }

    @Override
    public OfflinePlayer[] getPlayers(final int amount) {
        // The result always has length amount. With amount 5 and 3 known players, slots 3 and 4
        // stay null, and a null from getAllPlayers is passed through.
        OfflinePlayer[] offlinePlayers = new OfflinePlayer[amount];
        OfflinePlayer[] players = this.getAllPlayers();
        if(players == null) {
            return null;
        }
        System.arraycopy(players, 0, offlinePlayers, 0, Math.min(amount, players.length));
        return offlinePlayers;
    }
    
    @Override
    public void onPlayerLeave(final OfflinePlayer player) {
        // Writes only if the player has a cache entry, and keeps the entry; onQuit removes it.
        this.saveBalance(player.getUniqueId().toString());
    }

    private void saveBalance(final String playerName) {
        // Players without a cache entry are skipped; a failed write is printed and not rethrown.
        if (balances.containsKey(playerName)) {
            try {
                // The file is named after the UUID string passed in as playerName.
                File dataFile = new File(this.dataDir, playerName + STRINGS[9]);

                PlayerDataFile pdf = new PlayerDataFile(dataFile);
                pdf.set(STRINGS[16], balances.get(playerName));
                pdf.save();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    protected void saveOnlinePlayers() {
        // Save data for loaded players.
        for (final Player pl : Bukkit.getServer().getOnlinePlayers()) {
            this.onPlayerLeave(pl);
        }
    }
    
    @Override
    public void onQuit(final OfflinePlayer player) {
        // Drops the entry without saving it, which is why setBalance calls onPlayerLeave before
        // this.
        balances.remove(player.getUniqueId().toString());
    }

    // Token caching
    private void cacheBalance(final UUID id) {
        // Overwrites any existing entry with the file's value, so onJoin replaces a stale cache
        // entry.
        balances.put(id.toString(), this.readBalance(id));
    }

    private double readBalance(final UUID id) {
        return readBalanceFromFile(id.toString());
    }
    
    private double readBalanceFromFile(final String id) {
        double balance = 0D;
        try {
            File dataFile = new File(this.dataDir, id + STRINGS[2]);

            // A missing file leaves the balance at 0; any error while loading it is logged and
            // also yields 0.
            if (dataFile.exists()) {
                PlayerDataFile pdf = new PlayerDataFile(dataFile);
                pdf.load();
                balance = pdf.getDouble(STRINGS[15], 0D);
            }
        } catch (final Exception ex) {
            TokenEnchant.LOGGER.info(STRINGS[12]);
        }
        return balance;
    }
    
    private File configFile;
    private FileConfiguration config;
    
    private void loadConfig2() {
        TokenEnchant.LOGGER.info(STRINGS[14]);
        try {
            // This config lives in the plugin's data folder itself, not in the per-player folder.
            configFile = new File(plugin.getDataFolder(), STRINGS[8]);
            if (configFile.exists()) {
                config = YamlConfiguration.loadConfiguration(configFile);

                // When the flag is already set the method returns without copying; otherwise it
                // logs and copies every entry.
                if (!config.getBoolean(STRINGS[1], false)) {
                    TokenEnchant.LOGGER.info(STRINGS[13]);
                } else {
                    return;
                }

                // Each key in the section is parsed as a UUID; its balance is read from the
                // prefixed path and written to that player's file through onPlayerLeave, and the
                // entries stay in the cache afterwards.
                Set<String> keys = config.getConfigurationSection(STRINGS[11]).getKeys(false);
                
                int registers = 0;
                for(String uid : keys) {
                    OfflinePlayer offlineP = Bukkit.getOfflinePlayer(UUID.fromString(uid));
                    balances.put(uid, config.getDouble(STRINGS[3] + uid));
                    onPlayerLeave(offlineP); // this will save them to file.
                    registers++;
                }

                // Sets a flag in the config and writes it back, then logs how many entries were
                // copied.
                config.set(STRINGS[7], true);
                config.save(configFile);
                TokenEnchant.LOGGER.info(STRINGS[4] + registers + STRINGS[10]);                
            } else {
                // Without the config file there is nothing to copy, so the method only logs.
                TokenEnchant.LOGGER.info(STRINGS[17]);
            }
        } catch (final IOException ex) {
            ex.printStackTrace();
        }    
    }
}
