/*
 * Keeps each player's token balance in a file of their own under a folder of the plugin data
 * folder, with a map caching the balances of loaded players. Enable and join fill the cache from
 * files, and quit drops the entry. setTokens updates the cache and writes the file through
 * onPlayerLoad; offline players are loaded before that write and dropped after it. A background
 * task reads every player file into a ranking ordered by balance, which backs the top and
 * all-player lists once it finishes. Text constants such as file suffixes, keys and log messages
 * come from a table decoded by XOR when the class loads.
 */
package com.welvinia.tokenenchant.addon.cache;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.TokenHandlerType;
import com.welvinia.tokenenchant.event.TETokenChangeEvent;
import com.welvinia.tokenenchant.playerdata.PlayerFile;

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

/**
 * Token handler that stores each player's token amount in its own file
 * inside a folder of the plugin's data folder.
 * <p>
 * Balances of online players are cached in memory.
 **/
public class FileTokenHandler extends TokenHandler {

    /**
     * Cached balances keyed by the player's UUID string; saveFile writes only players that have an
     * entry here.
     */
    private Map<String, Double> balances;

    public FileTokenHandler(final Plugin plugin, final Object extra) {

        super(plugin, extra);

    }

    @Override
    protected boolean setup(final Plugin plugin) {

        // The map must exist before migrateConfig, which puts migrated balances into it.
        balances = new HashMap<>();

        // dataFolder is set before migrateConfig because the migration writes each player file
        // into this folder.
        dataFolder = new File(plugin.getDataFolder(), strings[8]);
        if (!dataFolder.exists())
            if (!dataFolder.mkdir()) {
                TokenEnchant.LOGGER.severe(strings[10]);
            }
        migrateConfig();

        return true;

    }

    @Override
    public TokenHandlerType getType() {

        return TokenHandlerType.TOKEN;

    }

    @Override
    protected String getID() {

        return strings[6];

    }

    @Override
    public void onEnable() {

        super.onEnable();

        // Fills the cache for players already online when the handler is enabled, since no join
        // arrives for them.
        loadOnlinePlayers();

    }

    protected void loadOnlinePlayers() {

        for (final Player player : Bukkit.getOnlinePlayers())
            cachePlayer(player.getUniqueId());

    }

    @Override
    public void onDisable() {

        super.onDisable();

        // Writes the cached balance of each online player to its file before the plugin stops.
        saveOnlinePlayers();

    }

    @Override
    public void onPlayerJoin(final OfflinePlayer player) {

        cachePlayer(player.getUniqueId());

    }

    @Override
    public double getBalance(final OfflinePlayer player) {

        double balance = 0.0;
        try {

            // A cached value is used only for online players; offline players are always read
            // fresh from their file.
            if (player.isOnline() && balances.containsKey(player.getUniqueId().toString()))
                return balances.get(player.getUniqueId().toString());
            // readBalance gives 0 when the file is missing, and the catch below also turns any
            // failure into 0.
            balance = readBalance(player.getUniqueId());

        } catch (final Throwable ignored) {
            // an unreadable file counts as zero
        }
        return balance;

    }

    @Override
    public double setTokens(final OfflinePlayer player, double newTotal) {

        // Negative totals are clamped to 0 before the event is built, so the stored balance is
        // never below 0.
        if (newTotal < 0)
            newTotal = 0;
        final double oldBalance = getBalance(player);
        final TETokenChangeEvent event = createChangeEvent(player, oldBalance, newTotal);
        // When the event is cancelled nothing is stored, and the clamped requested total is
        // returned rather than the old balance.
        if (!event.isCancelled()) {

            if (player.isOnline()) {

                newTotal = event.getNewTokenValue();
                balances.put(player.getUniqueId().toString(), newTotal);

            } else {

                // load the stored balance, overwrite it, write it back and drop it from the cache again
                cachePlayer(player.getUniqueId());
                newTotal = event.getNewTokenValue();
                balances.put(player.getUniqueId().toString(), newTotal);
                onPlayerLoad(player);
                // The entry is removed here, so the onPlayerLoad call after this branch finds no
                // cache entry for an offline player and writes nothing.
                onPlayerQuit(player);

            }
            // For online players, onPlayerLoad writes the new cached balance straight to the
            // player's file.
            onPlayerLoad(player);

        }
        return newTotal;

    }

    @Override
    public double addTokens(final OfflinePlayer player, final double amount) {

        // The amount passes through applyMultiplier before it is added, and setTokens applies the
        // 0 floor to the sum.
        return setTokens(player, getBalance(player) + applyMultiplier(player, amount));

    }

    @Override
    public double removeTokens(final OfflinePlayer player, double amount) {

        // The sign is dropped so this always subtracts; for example, a balance of 5 with amount -8
        // gives setTokens(-3), which stores 0.
        if (amount < 0)
            amount *= -1;
        return setTokens(player, getBalance(player) - amount);

    }

    /**
     * Extracts the file name without its directory and extension.
     *
     * @param input the file path
     * @return the base name of the file
     */
    static String fileBaseName(final String input) {

        if (input == null)
            return null;
        // Example: for "dir/abc.yml", the dot is at 7, there is no backslash so sep becomes the
        // slash at 3, and the result is substring(4, 7), which is "abc".
        final int dot = input.lastIndexOf('.');
        int sep = input.lastIndexOf('\\');
        sep = sep == -1 ? input.lastIndexOf('/') : sep;
        if (dot > sep) {

            sep = sep > 0 ? sep + 1 : 0;
            return input.substring(sep, dot);

        }
        // With no extension after the last separator, as in "a/b", everything after the separator
        // is returned: "b".
        sep = sep > 0 ? sep + 1 : 0;
        return input.substring(sep);

    }

    /**
     * Accepts names whose lowercase form ends with the same suffix that saveFile appends, so the
     * scan reads only player files.
     */
    static FilenameFilter dataFilter;


    BukkitTask loadTask = null;
    /**
     * Set by the background scan when it finishes and cleared by reload; it gates isAvailable and
     * getAllPlayers.
     */
    boolean   loaded   = false;

    @Override
    public boolean isAvailable() {

        return loaded;

    }

    @Override
    public void reload() {

        loaded = false;
        // A fresh ranking is made even if a scan is already running; that scan writes into the
        // field, so it fills this new map.
        balanceRanking = new TreeMap<>();

        if (loadTask != null)
            return;

        loadTask = new BukkitRunnable() {

            private final static String balanceKey;

            static {
                // balanceKey is decoded like unscramble below, but with key 12 and its own seven
                // masks that cycle by position.
                final char[] chars = "".toCharArray();
                int i = 0;
                while (i < chars.length) {
                    final int mask;
                    switch (i % 7) {
                        case 0:
                            mask = 118;
                            break;
                        case 1:
                            mask = 89;
                            break;
                        case 2:
                            mask = 36;
                            break;
                        case 3:
                            mask = 124;
                            break;
                        case 4:
                            mask = 63;
                            break;
                        case 5:
                            mask = 4;
                            break;
                        default:
                            mask = 110;
                            break;
                    }
                    chars[i] ^= 12 ^ mask;
                    i++;
                }
                balanceKey = new String(chars).intern();
            }

            @Override
            public void run() {

                // Runs off the main thread through runTaskAsynchronously, so reading many files
                // does not stall the server.
                final File[] files = dataFolder.listFiles(dataFilter);
                for (final File file : files) {

                    final PlayerFile pf = new PlayerFile(file);
                    pf.load();
                    final double balance = pf.getDouble(balanceKey, 0.0);
                    final OfflinePlayer op = Bukkit.getOfflinePlayer(UUID.fromString(fileBaseName(file.getName())));
                    // The ranking is keyed by balance, so a later player with the same balance
                    // replaces an earlier one in the map.
                    balanceRanking.put(balance, op);

                }
                loaded = true;
                // Clearing the task lets the next reload schedule a new scan.
                loadTask = null;

            }

        }.runTaskAsynchronously(plugin);

    }

    /**
     * Maps balance to player in ascending order; the lists read it in descending order.
     */
    TreeMap<Double, OfflinePlayer> balanceRanking;

    @Override
    public OfflinePlayer[] getTopPlayers(final int amount) {

        final OfflinePlayer[] top = new OfflinePlayer[amount];
        final OfflinePlayer[] all = getAllPlayers();
        if (all == null)
            return null;
        // When fewer players are ranked than requested, the remaining slots of the returned array
        // stay null.
        System.arraycopy(all, 0, top, 0, Math.min(amount, all.length));
        return top;

    }

    @Override
    public OfflinePlayer[] getAllPlayers() {

        // Descending order puts the highest balance first; the result is null until a scan has
        // finished.
        final Collection<OfflinePlayer> items = balanceRanking.descendingMap().values();
        return loaded ? items.toArray(new OfflinePlayer[0]) : null;

    }

    @Override
    public void onPlayerLoad(final OfflinePlayer player) {

        // Here "load" means writing the player's cached balance to the player's file.
        saveFile(player.getUniqueId().toString());

    }

    private void saveFile(final String uuid) {

        if (balances.containsKey(uuid))
            try {

                // The file name is the UUID string followed by the suffix used by dataFilter.
                final File f = new File(dataFolder, uuid + strings[12]);
                if (TokenEnchant.debug())
                    TokenEnchant.LOGGER.info(strings[1] + f);
                final PlayerFile pf = new PlayerFile(f);
                pf.set(strings[0], balances.get(uuid));
                pf.save();

            } catch (final Exception e) {

                e.printStackTrace();

            }

    }

    protected void saveOnlinePlayers() {

        for (final Player player : Bukkit.getServer().getOnlinePlayers())
            onPlayerLoad(player);

    }

    @Override
    public void onPlayerQuit(final OfflinePlayer player) {

        // Dropping the entry does not save it; balances reach disk through setTokens and
        // onDisable.
        balances.remove(player.getUniqueId().toString());

    }

    private void cachePlayer(final UUID playerId) {

        balances.put(playerId.toString(), readBalance(playerId));

    }

    private double readBalance(final UUID playerId) {

        return readBalanceFromFile(playerId.toString());

    }

    File dataFolder;

    private double readBalanceFromFile(final String uuid) {

        double balance = 0.0;

        try {

            // Reading builds the file name with a different table entry than saveFile uses.
            final File file = new File(dataFolder, uuid + strings[4]);

            if (TokenEnchant.debug()) {
                TokenEnchant.LOGGER.info(strings[14] + file);
                TokenEnchant.LOGGER.info(strings[13] + file.exists());
            }

            if (file.exists()) {

                final PlayerFile pf = new PlayerFile(file);
                pf.load();
                // A missing key reads as 0.0, as does a missing file, since balance keeps its
                // starting value.
                balance = pf.getDouble(strings[15], 0.0);

            }

        } catch (final Exception ex) {

            TokenEnchant.LOGGER.info(strings[11]);

        }
        return balance;

    }

    private File configFile;
    private FileConfiguration config;

    /**
     * Moves the balances kept in the configuration file into the player files,
     * once; a flag in the configuration marks the move as done.
     */
    private void migrateConfig() {

        TokenEnchant.LOGGER.info(strings[7]);

        try {

            configFile = new File(plugin.getDataFolder(), strings[3]);

            if (configFile.exists()) {

                config = YamlConfiguration.loadConfiguration(configFile);

                if (!config.getBoolean(strings[16], false)) {

                    TokenEnchant.LOGGER.info(strings[2]);
                    // Each key in the section must be a UUID string, because it is parsed with
                    // UUID.fromString below.
                    final Set<String> keys = config.getConfigurationSection(strings[17]).getKeys(false);

                    int i = 0;
                    for (final String key : keys) {

                        final OfflinePlayer p = Bukkit.getOfflinePlayer(UUID.fromString(key));
                        // Migrated balances are written to their files through onPlayerLoad and
                        // stay in the cache afterwards.
                        balances.put(key, config.getDouble(strings[9] + key));
                        onPlayerLoad(p);
                        i++;

                    }

                    // The config is saved only after every entry has been written, and i counts
                    // the migrated players for the log line.
                    config.set(strings[18], true);
                    config.save(configFile);
                    TokenEnchant.LOGGER.info(strings[20] + i + strings[19]);

                }

            } else TokenEnchant.LOGGER.info(strings[5]);

        } catch (final IOException e) {

            e.printStackTrace();

        }

    }

    private static final String[] strings;

    static {
        final String[] decoded = new String[21];
        // Every slot starts as "" so entries that no chunk fills are never null.
        java.util.Arrays.fill(decoded, "");
        // The second call continues at the index the first returns, so the two chunk sets fill
        // consecutive slots with different keys.
        final int count = unpack(decoded, 0, "", 6, 33);
        unpack(decoded, count, "", 13, 60);
        strings = decoded;
        // The filter is built after strings is assigned, because it reads strings[12] each time it
        // is called.
        dataFilter = (file, s) -> s.toLowerCase().endsWith(strings[12]);
    }

    /**
     * Decodes the length-prefixed chunks of {@code data} into {@code target},
     * starting at index {@code count}; the first chunk is {@code chunk} long.
     *
     * @return the next free index of {@code target}
     */
    private static int unpack(final String[] target, int count, final String data, int chunk, final int key) {

        int pos = 0;
        while (data.length() > 0) {

            // After each chunk, the character at pos gives the next chunk's length; for example,
            // with chunk 4, characters 0 to 3 are one chunk and the character at 4 sets the next
            // length.
            target[count++] = unscramble(data.substring(pos, pos + chunk), key);
            pos += chunk;
            // Stops when the last chunk ends at or past the end of the data, so no length
            // character follows it.
            if (pos >= data.length())
                return count;
            chunk = data.charAt(pos);
            pos++;

        }
        return count;

    }

    private static String unscramble(final String data, final int key) {

        final char[] chars = data.toCharArray();
        int i = 0;
        do {
            final int mask;
            switch (i % 7) {
                case 0:
                    mask = 70;
                    break;
                case 1:
                    mask = 84;
                    break;
                case 2:
                    mask = 87;
                    break;
                case 3:
                    mask = 48;
                    break;
                case 4:
                    mask = 98;
                    break;
                case 5:
                    mask = 81;
                    break;
                default:
                    mask = 4;
                    break;
            }
            // Each character is XORed with key ^ mask, where the mask cycles through seven values
            // by position; for example, position 8 uses mask 84, and with key 33 this gives 33 ^
            // 84 = 117.
            chars[i] ^= key ^ mask;
            i++;
        } while (i < chars.length);
        return new String(chars).intern();

    }

}
