/*
 * Keeps each player's token balance in a data file under the plugin's data folder, and caches
 * online players' balances in a map keyed by UUID string. Enabling caches everyone already online,
 * a join caches one player, and disabling writes every online player's cached balance back.
 * getBalance uses the cache for cached online players and reads the file otherwise. setBalance
 * clamps at zero and fires a change event that may cancel or alter the value, then stores and
 * writes it. close() clears a balance ranking and rebuilds it by scanning all data files
 * asynchronously; isReady reports when that scan is done.
 */
package com.welvinia.tokenenchant.addon.economy;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.TokenHandlerType;
import com.welvinia.tokenenchant.event.TETokenChangeEvent;
import com.welvinia.tokenenchant.player.loader.PlayerDataFile;
import com.welvinia.tokenenchant.remap.CacheHolder;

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

public class FileTokenHandler extends EconomyHandler {
    public FileTokenHandler(final Plugin tokenEnchant2,
                            final Object param) {

        super(tokenEnchant2, param);

    }

    /**
     * Cache of balances keyed by UUID string; cacheBalance fills entries, onQuit removes them, and
     * saveToFile writes only keys present here.
     */
    private Map<String, Double> balances;

    @Override
    protected boolean init(final Plugin tokenEnchant2) {

        // Must exist before loadConfig2 runs, because the migration puts every migrated balance
        // into this map.
        balances = new HashMap<>();

        playerDataFolder = new File(
                tokenEnchant2.getDataFolder(), strings3[19]);

        if (!playerDataFolder.exists()) {

            // A failed mkdir is only logged; init still returns true, and later file reads then
            // fall back to a zero balance.
            if (!playerDataFolder.mkdir()) {

                TokenEnchant.LOGGER.severe(strings3[1]);

            }

        }

        loadConfig2();

        return true;
    }

    @Override
    public TokenHandlerType getHandlerType() {

        return TokenHandlerType.TOKEN;

    }

    @Override
    protected String getID() {

        return strings3[6];

    }

    @Override
    public void onEnable() {

        super.onEnable();

        // Players online at enable time get no onJoin call, so their balances are cached here.
        loadOnlinePlayers();

    }

    protected void loadOnlinePlayers() {

        for (final Player o : Bukkit.getOnlinePlayers()) {

            cacheBalance(o.getUniqueId());

        }
    }

    @Override
    public void onDisable() {

        super.onDisable();

        saveOnlinePlayers();

    }

    @Override
    public void onJoin(final OfflinePlayer player) {

        cacheBalance(player.getUniqueId());

    }

    @Override
    public double getBalance(final OfflinePlayer player) {

        // Stays 0 when any Throwable is caught, so a broken or missing file reads as zero.
        double balance = 0;

        try {

            // An online player who is not in the cache still falls through to the file read below.
            if (player.isOnline() && balances.containsKey(player.getUniqueId().toString())) {

                balance = balances.get(player.getUniqueId().toString());

            } else {

                balance = readBalance(player.getUniqueId());

            }
        } catch (final Throwable e) {}

        return balance;

    }

    @Override
    public double setBalance(final OfflinePlayer player, double amount) {

        // Clamping keeps balances non-negative: withdrawing 50 from 30 calls setBalance with -20,
        // which stores 0.
        if (amount < 0) {

            amount = 0;

        }

        final double oldBalance = getBalance(player);

        final TETokenChangeEvent event = fireChangeEvent(
                player, oldBalance, amount);

        // A cancelled event stores nothing and returns the clamped requested amount, not the old
        // balance.
        if (event.isCancelled()) {

            return amount;

        }

        if (player.isOnline()) {

            // Listeners may replace the value, so the stored amount comes from the event rather
            // than the argument.
            amount = event.getNewTokenValue();

            balances.put(player.getUniqueId().toString(), amount);

        } else {

            // The offline player is loaded into the cache first because saveToFile returns early
            // for uncached keys; onDeath then writes the file and onQuit drops the temporary
            // entry.
            cacheBalance(player.getUniqueId());

            amount = event.getNewTokenValue();

            balances.put(player.getUniqueId().toString(), amount);

            onDeath(player);

            onQuit(player);

        }

        // For an offline player the entry was already removed by onQuit, so this call returns
        // without writing.
        onDeath(player);

        return amount;

    }

    @Override
    public double deposit(
            final OfflinePlayer player, final double amount) {

        // A negative amount acts as a withdrawal, still clamped at zero by setBalance.
        return setBalance(player, getBalance(player) + amount);

    }

    @Override
    public double withdraw(
            final OfflinePlayer player, double amount) {

        // The sign is normalised, so withdraw(-5) and withdraw(5) both remove 5.
        if (amount < 0) {

            amount *= -1;

        }

        amount = setBalance(player, getBalance(player) - amount);

        return amount;

    }

    /**
     * Returns the name without directory and extension: "dir/abc.yml" gives "abc", and "a.b/c"
     * gives "c" because the dot lies before the separator.
     */
    static String getFileBaseName(final String fileName) {

        if (fileName == null) {

            return null;

        }

        int loc = fileName.lastIndexOf('.');
        // A backslash, when present, takes precedence; forward slashes are searched only if none
        // is found.
        int loSep = fileName.lastIndexOf('\\');

        if (loSep == -1) {

            loSep = fileName.lastIndexOf('/');

        }

        if (loc > loSep) {

            // A separator at index 0 is not skipped, so "/abc.yml" gives "/abc".
            return fileName.substring(
                    (loSep > 0) ? loSep + 1 : 0, loc);

        } else {

            return fileName.substring(
                    (loSep > 0) ? loSep + 1 : 0);

        }
    }

    /**
     * Non-null while a ranking scan is scheduled or running; close() uses it to avoid starting a
     * second scan.
     */
    BukkitTask loadTask = null;

    /**
     * Keyed by balance, so players with equal balances collide and only the last file scanned
     * survives.
     */
    TreeMap<Double, OfflinePlayer> balanceRanking;
    boolean loaded = false;
    /**
     * Matches the data file suffix without regard to the case of the file name.
     */
    static FilenameFilter dataFileFilter =
            (dir, name) -> name.toLowerCase().endsWith(FileTokenHandler.strings3[3]);

    @Override
    public boolean isReady() {

        return loaded;

    }

    @Override
    public void close() {

        // The ranking is replaced before the early return, so a call made during a running scan
        // clears entries that scan has already added.
        loaded = false;

        balanceRanking = new TreeMap<>();

        if (loadTask != null) {

            return;

        }

        loadTask = new BukkitRunnable() {

            private static final String balanceKey;

            static {

                final char[] chars = "".toCharArray();
                final int[] mask = {74, 19, 107, 104, 55, 124, 114};

                // XOR-decodes the key name.
                for (int k = 0; k < chars.length; k++) {

                    chars[k] = (char) (chars[k] ^ (57 ^ mask[k % 7]));

                }

                balanceKey = new String(chars).intern();

            }

            @Override
            public void run() {

                // Each file's base name must parse as a UUID; otherwise UUID.fromString throws,
                // and the run ends before loaded is set.
                for (final File f : playerDataFolder.listFiles(
                        dataFileFilter)) {

                    final PlayerDataFile playerData = new PlayerDataFile(f);
                    playerData.load();

                    final double balance = playerData.getDouble(balanceKey, 0);

                    final OfflinePlayer o = Bukkit.getOfflinePlayer(
                            UUID.fromString(getFileBaseName(f.getName())));

                    balanceRanking.put(balance, o);

                }

                // Clearing loadTask after setting loaded lets the next close() schedule a fresh
                // scan.
                loaded = true;
                loadTask = null;

                if (CacheHolder.isEnabled()) {

                    setGuard(new int[5]);

                }
            }
        }.runTaskAsynchronously(tokenEnchant);
    }

    @Override
    public OfflinePlayer[] getPlayers() {

        // The descending view lists the highest balance first; the result is null until a scan has
        // completed.
        final Collection<OfflinePlayer> players = balanceRanking
                .descendingMap().values();

        return loaded ? players.toArray(new OfflinePlayer[] {}) : null;

    }

    @Override
    public OfflinePlayer[] getPlayersFrom(final int from) {

        // The result always has length from: with from=10 and 3 ranked players, slots 3 to 9 are
        // null, and a negative from throws.
        final OfflinePlayer[] array = new OfflinePlayer[from];

        final OfflinePlayer[] src = getPlayers();

        if (src == null) {

            return null;

        }

        System.arraycopy(src, 0, array, 0,
                Math.min(from, src.length));

        return array;

    }

    File playerDataFolder;

    @Override
    public void onDeath(final OfflinePlayer player) {

        // Persists the cached balance; this is the single write path, also used by
        // saveOnlinePlayers, setBalance and the migration.
        saveToFile(player.getUniqueId().toString());

    }

    private void saveToFile(final String uuid) {

        // Uncached players are skipped, so only balances that have been loaded or set are ever
        // written.
        if (!balances.containsKey(uuid)) {

            return;

        }

        try {

            final File dataFile = new File(playerDataFolder,
                    uuid + strings3[17]);

            if (TokenEnchant.debug()) {

                TokenEnchant.LOGGER.info(strings3[7] + dataFile);

            }

            final PlayerDataFile playerData = new PlayerDataFile(dataFile);

            playerData.set(strings3[18], balances.get(uuid));
            playerData.save();

        } catch (final Exception e) {

            // Write failures are printed and swallowed, so the cached value stays and no caller
            // learns of the failure.
            e.printStackTrace();

        }

    }

    protected void saveOnlinePlayers() {

        for (final Player p : Bukkit.getServer().getOnlinePlayers()) {

            onDeath(p);

        }
    }

    @Override
    public void onQuit(final OfflinePlayer player) {

        // Drops the entry without saving; callers that need persistence must call onDeath first,
        // as setBalance does.
        balances.remove(player.getUniqueId().toString());

    }

    private void cacheBalance(final UUID uuid) {

        // Rereads the file on each call, overwriting any cached value, including one not yet
        // written.
        balances.put(uuid.toString(), readBalance(uuid));

    }

    private double readBalance(final UUID uuid) {

        return readBalanceFromFile(uuid.toString());
    }

    private double readBalanceFromFile(final String uuid) {

        // Stays 0 when the file is missing or reading it fails.
        double balance = 0;

        try {

            final File dataFile2 = new File(playerDataFolder,
                    uuid + strings3[17]);

            if (TokenEnchant.debug()) {

                TokenEnchant.LOGGER.info(strings3[14] + dataFile2);
                TokenEnchant.LOGGER.info(strings3[20] + dataFile2.exists());

            }

            if (dataFile2.exists()) {

                final PlayerDataFile playerData = new PlayerDataFile(dataFile2);
                playerData.load();

                balance = playerData.getDouble(strings3[16], 0);

            }
        } catch (final Exception e) {

            TokenEnchant.LOGGER.info(strings3[9]);

        }

        return balance;
    }

    /**
     * One-time migration from a YAML config: if the done flag is set it returns; otherwise each
     * UUID key under a section is copied into the cache and written via onDeath, then a flag is
     * set and the config saved.
     */
    private void loadConfig2() {

        TokenEnchant.LOGGER.info(strings3[5]);

        try {

            configFile = new File(tokenEnchant.getDataFolder(),
                    strings3[10]);

            if (configFile.exists()) {

                config = YamlConfiguration.loadConfiguration(configFile);

                if (config.getBoolean(strings3[4], false)) {

                    return;

                } else {

                    TokenEnchant.LOGGER.info(strings3[15]);

                }

                final Set<String> keys = config
                        .getConfigurationSection(strings3[13])
                        .getKeys(false);
                int i = 0;

                // Migrated entries stay in balances after the loop, so those players remain cached
                // until onQuit.
                for (final String key : keys) {

                    final OfflinePlayer o = Bukkit.getOfflinePlayer(
                            UUID.fromString(key));

                    balances.put(key,
                            config.getDouble(strings3[2] + key));

                    onDeath(o);

                    i++;

                }

                // Saving the flag stops the migration from running again on the next init.
                config.set(strings3[0], true);
                config.save(configFile);

                TokenEnchant.LOGGER.info(strings3[8]
                        + i + strings3[12]);

            } else {

                TokenEnchant.LOGGER.info(strings3[11]);

            }
        } catch (final IOException e) {

            e.printStackTrace();

        }
    }

    private File configFile;
    private FileConfiguration config;

    /**
     * Table of 21 strings built once at class load; the code uses them as the folder name, file
     * suffix, config keys and log text.
     */
    private static final String[] strings3;

    static {

        final String[] strings = new String[21];
        final int[] mask = {70, 22, 9, 13, 1, 29, 19};
        int i = 0;

        String data = "";
        int dataLength = data.length();
        int chunkLength = 9;
        int key = 27;
        boolean lastPart = false;
        int pos = -1;

        // Each XOR-encoded chunk is followed by the length of the next one.
        while (true) {

            pos++;

            final char[] chars = data.substring(pos, pos + chunkLength).toCharArray();

            for (int k = 0; k < chars.length; k++) {

                chars[k] = (char) (chars[k] ^ (key ^ mask[k % 7]));

            }

            strings[i++] = new String(chars).intern();

            pos += chunkLength;

            if (pos < dataLength) {

                chunkLength = data.charAt(pos);
                continue;

            }

            // Two passes run, the second with its own data, key and first chunk length, and the
            // loop stops after it.
            if (lastPart) {

                break;

            }

            lastPart = true;
            data = "";
            dataLength = data.length();
            chunkLength = 8;
            key = 66;
            pos = -1;

        }

        strings3 = strings;

    }
}
