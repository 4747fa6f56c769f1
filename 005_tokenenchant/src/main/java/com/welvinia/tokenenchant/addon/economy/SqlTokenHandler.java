/*
 * Keeps player token balances in an SQL table and serves them through the EconomyHandler
 * operations. init reads connection settings and a table name from the plugin config, creates a
 * provider through the shared registry and prepares the table. The balance methods then funnel
 * into fetchBalance and updateBalance, which build their SQL lazily from the string table plus
 * tableName, so init must run first. Every balance change fires a TETokenChangeEvent, and the
 * event's value is what gets written inside a manual-commit transaction. A player list is cached
 * by an async task started from close and served only after that task finishes; FileImportTask
 * copies balances from per-player files into the table.
 */
package com.welvinia.tokenenchant.addon.economy;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.TokenHandlerType;
import com.welvinia.tokenenchant.event.TETokenChangeEvent;
import com.welvinia.tokenenchant.internal.storage.sql.JdbcProvider;
import com.welvinia.tokenenchant.internal.storage.sql.JdbcRegistry;
import com.welvinia.tokenenchant.player.loader.PlayerDataFile;
import com.welvinia.tokenenchant.internal.util.database.DatabaseSettings;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class SqlTokenHandler extends EconomyHandler {

    /**
     * Entries are looked up by index throughout, as SQL fragments, config paths, column names, log
     * messages and the handler ID.
     */
    private static final String[] strings;
    private static String configKeySuffix;
    private static String defaultTableName;

    static {
        // Decodes the string table: two blobs of length-prefixed chunks, each xored with its own key
        String[] decoded = new String[31];
        int count = 0;
        String[] blobs = {"", ""};
        int[] firstLengths = {30, 38};
        int[] keys = {110, 104};
        int[] mask = {95, 80, 31, 95, 30, 115, 127};
        for (int blob = 0; blob < blobs.length; blob++) {
            String data = blobs[blob];
            int length = data.length();
            int chunkLength = firstLengths[blob];
            int offset = -1;
            while (true) {
                offset++;
                char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
                int pos = 0;
                do {
                    chars[pos] = (char) (chars[pos] ^ (keys[blob] ^ mask[pos % 7]));
                    pos++;
                } while (pos < chars.length);
                decoded[count++] = new String(chars).intern();
                offset += chunkLength;
                if (offset >= length)
                    break;
                // After each chunk, the next char holds the length of the following chunk, and the
                // offset++ at the top of the loop steps past it.
                chunkLength = data.charAt(offset);
            }
        }
        strings = decoded;
        // Two entries are kept in fields: the suffix appended to the table-name config path and
        // the fallback table name that init uses.
        configKeySuffix = strings[6];
        defaultTableName = strings[0x18];
    }

    /**
     * Every statement goes through this registry, passing connection.getDatabase() to pick the
     * underlying connection.
     */
    private JdbcRegistry database;
    private JdbcProvider connection;
    private String tableName;
    /**
     * The query fields start null and are each built once on first use by joining a fixed prefix,
     * tableName and a suffix, so they depend on the tableName set in init.
     */
    private String nameUpdateQuery;
    private String balanceQuery;
    private String balanceUpdateQuery;
    private String countQuery;
    private String topPlayersLimitQuery;
    private String topPlayersQuery;
    /**
     * Written only by the refresh task in close; it stays null until that task completes, and is
     * also null when its query failed.
     */
    private OfflinePlayer[] cachedTopPlayers;

    /**
     * Non-null while a refresh is scheduled or running, so repeated close calls queue at most one;
     * the task clears it when done.
     */
    private BukkitTask refreshTask = null;

    /**
     * False until the refresh task finishes, and getPlayers returns null while it is false.
     */
    private boolean loaded = false;

    public SqlTokenHandler(Plugin plugin, Object options) {
        super(plugin, options);
    }

    @Override
    protected boolean init(Plugin plugin) {
        // Shared database settings load first; when the database is disabled the handler reports
        // failure and sets up nothing else.
        DatabaseSettings.load(plugin.getConfig());
        if (!DatabaseSettings.isEnabled())
            return false;

        String mySqlConfigRoot = strings[0x16] + DatabaseSettings.DatabaseType.MySQL.name();
        database = DatabaseSettings.getRegistry();
        String host = plugin.getConfig().getString(mySqlConfigRoot + strings[0x2]);
        int port = plugin.getConfig().getInt(mySqlConfigRoot + strings[0x3]);
        // This local shadows the database field, which is why the create call below uses
        // this.database.
        String database = plugin.getConfig().getString(mySqlConfigRoot + strings[0x12]);
        String username = plugin.getConfig().getString(mySqlConfigRoot + strings[0x5]);
        String password = plugin.getConfig().getString(mySqlConfigRoot + strings[0x17]);
        // Credentials come from the MySQL section of the config; Bukkit reads a missing port as 0
        // and missing strings as null.
        connection = this.database.create(host, port, database, username, password, null);

        // When the key is absent the table name falls back to defaultTableName.
        tableName = plugin.getConfig().getString(strings[0x14] + DatabaseSettings.DatabaseType.MySQL.name() + "" + configKeySuffix, defaultTableName);
        createTable();
        return true;
    }

    private void createTable() {
        try {
            // A false result is logged as severe and exceptions are only printed, so init returns
            // true either way.
            if (!(database.executeTemplate(connection.getDatabase(), tableName, strings[8], strings[0x1E]))) {
                TokenEnchant.LOGGER.severe(strings[0]);
                return;
            }
            TokenEnchant.LOGGER.info(strings[0x10]);
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Reads one player's balance keyed by the UUID string and returns 0.0 when no row matches.
     */
    private double fetchBalance(UUID player) {
        String playerString = player.toString();
        double currentBalance = 0.0D;
        try {
            if (balanceQuery == null)
                balanceQuery = strings[4] + tableName + strings[10];

            PreparedStatement balanceStatement = database.prepareStatement(connection.getDatabase(), balanceQuery);
            balanceStatement.setString(1, playerString);

            ResultSet resultSet = balanceStatement.executeQuery();
            if (resultSet.next()) {
                currentBalance = resultSet.getDouble(strings[13]);
            } else {
                // Only a player without a row reaches this statement, which binds the UUID and
                // current name; getName can be null for a player the server has never seen.
                if (nameUpdateQuery == null)
                    nameUpdateQuery = strings[26] + tableName + strings[29];

                PreparedStatement nameUpdateStatement = database.prepareStatement(connection.getDatabase(), nameUpdateQuery);
                nameUpdateStatement.setString(1, playerString);
                nameUpdateStatement.setString(2, Bukkit.getOfflinePlayer(player).getName());
                nameUpdateStatement.executeUpdate();
                nameUpdateStatement.close();
            }

            if (resultSet != null)
                resultSet.close();

            if (balanceStatement == null)
                return currentBalance;
            balanceStatement.close();
        } catch (SQLException failed) {
            // SQL failures are rethrown unchecked, so callers such as getBalance propagate them
            // instead of seeing 0.
            throw new IllegalStateException(failed);
        }
        return currentBalance;
    }

    private double updateBalance(UUID player, double amount) {
        double oldValue = fetchBalance(player);

        // Listeners see the old value and the requested amount; on cancel nothing is written and
        // the requested amount is returned unchanged.
        TETokenChangeEvent event = fireChangeEvent(Bukkit.getOfflinePlayer(player), oldValue, amount);
        if (event.isCancelled()) {
            return amount;
        }

        try {
            // Making it a transaction
            database.getConnection(connection.getDatabase()).setAutoCommit(false);
            // The value written is the event's, so a listener can replace it: a request of 50
            // changed to 40 stores and returns 40.
            amount = event.getNewTokenValue();
            if (balanceUpdateQuery == null)
                balanceUpdateQuery = strings[1] + tableName + strings[7];
            PreparedStatement balanceUpdateStatement = database.prepareStatement(connection.getDatabase(), balanceUpdateQuery);
            balanceUpdateStatement.setDouble(1, amount);
            balanceUpdateStatement.setString(2, player.toString());
            balanceUpdateStatement.executeUpdate();

            database.getConnection(connection.getDatabase()).commit();
            balanceUpdateStatement.close();
        } catch (SQLException ignored) {
            ignored.printStackTrace();
            try {
                if (database.getConnection(connection.getDatabase()) != null) {
                    TokenEnchant.LOGGER.warning(strings[0x19]);
                    database.getConnection(connection.getDatabase()).rollback();
                }
            } catch (SQLException sqlException) {
                sqlException.printStackTrace();
            }
        } finally {
            try {
                database.getConnection(connection.getDatabase()).setAutoCommit(true);
            } catch (SQLException ignored) {
                ignored.printStackTrace();
            }
        }
        return amount;
    }

    /**
     * Sizes the array for the unlimited top-player query; any error yields 0 and is logged only in
     * debug mode.
     */
    private int countPlayers() {
        if (countQuery == null) countQuery = strings[0x1C] + tableName;
        int count = 0;

        try {
            PreparedStatement playerCountStatement = database.prepareStatement(connection.getDatabase(), countQuery);

            ResultSet resultSet = playerCountStatement.executeQuery();
            if (resultSet.next())
                count = resultSet.getInt(strings[9]);
            resultSet.close();

            playerCountStatement.close();
        } catch (Throwable e) {
            if (TokenEnchant.debug()) {
                TokenEnchant.LOGGER.severe(strings[0xB]);
                e.printStackTrace();
            }
        }
        return count;
    }

    private OfflinePlayer[] queryTopPlayers(int count) {
        OfflinePlayer[] queryResult;
        try {
            PreparedStatement topPlayersStatement = null, topPlayersLimitStatement = null;
            ResultSet resultSet;
            // A positive count binds count as the limited query's only parameter and sizes the
            // array to it; any other count sizes it by countPlayers and fetches every row. Rows
            // fill the array in result order and unused slots stay null. Any Throwable, including
            // a bad UUID string or more rows than slots, makes the method return null.
            if (count > 0) {
                queryResult = new OfflinePlayer[count];
                if (topPlayersLimitQuery == null) topPlayersLimitQuery = strings[12] + tableName + strings[21];
                topPlayersLimitStatement = database.prepareStatement(connection.getDatabase(), topPlayersLimitQuery);
                topPlayersLimitStatement.setInt(1, count);
                resultSet = topPlayersLimitStatement.executeQuery();
            } else {
                int limit = countPlayers();
                queryResult = new OfflinePlayer[limit];
                if (topPlayersQuery == null) topPlayersQuery = strings[17] + tableName + strings[19];
                topPlayersStatement = database.prepareStatement(connection.getDatabase(), topPlayersQuery);
                resultSet = topPlayersStatement.executeQuery();
            }
            if (resultSet != null) {
                int index = 0;
                while (resultSet.next()) {
                    String string = resultSet.getString(strings[15]);
                    queryResult[index++] = Bukkit.getOfflinePlayer(UUID.fromString(string));
                }
                resultSet.close();
            }
            if (topPlayersLimitStatement != null)
                topPlayersLimitStatement.close();
            if (topPlayersStatement == null)
                return queryResult;
            topPlayersStatement.close();
        } catch (Throwable ignored) {
            if (TokenEnchant.debug()) {
                TokenEnchant.LOGGER.severe(strings[0xE]);
                ignored.printStackTrace();
            }
            queryResult = null;
        }
        return queryResult;
    }

    @Override
    public TokenHandlerType getHandlerType() {
        return TokenHandlerType.TOKEN_SQL;
    }

    @Override
    protected String getID() {
        return strings[0x1B];
    }

    @Override
    public double getBalance(OfflinePlayer OfflinePlayer) {
        return fetchBalance(OfflinePlayer.getUniqueId());
    }

    @Override
    public double setBalance(OfflinePlayer OfflinePlayer, double amount) {
        // Negative targets are clamped to 0, so withdrawing 30 from a balance of 20 stores 0, not
        // -10.
        if (amount < 0.0D) amount = 0.0D;
        return updateBalance(OfflinePlayer.getUniqueId(), amount);
    }

    @Override
    public double deposit(OfflinePlayer OfflinePlayer, double amount) {
        // Reading and writing are separate steps, and a negative amount is not rejected:
        // deposit(-5) on 20 sets 15.
        return setBalance(OfflinePlayer, getBalance(OfflinePlayer) + amount);
    }

    @Override
    public double withdraw(OfflinePlayer OfflinePlayer, double amount) {
        // The sign is dropped, so withdraw(-5) and withdraw(5) both take 5 from the balance.
        if (amount < 0.0D) amount *= -1.0D;
        return setBalance(OfflinePlayer, getBalance(OfflinePlayer) - amount);
    }

    @Override
    public boolean isReady() {
        return loaded;
    }

    @Override
    public void close() {
        // Marks the cache stale and, unless a refresh is already pending, schedules an async task
        // that reloads every player (count -1) and then sets loaded again.
        this.loaded = false;
        if (refreshTask == null)
            refreshTask = (new BukkitRunnable() {
                public void run() {
                    cachedTopPlayers = queryTopPlayers(-1);
                    loaded = true;
                    refreshTask = null;
                }
            }).runTaskAsynchronously(tokenEnchant);
    }

    @Override
    public OfflinePlayer[] getPlayers() {
        if (!loaded) return null;
        return cachedTopPlayers;
    }

    @Override
    public OfflinePlayer[] getPlayersFrom(int maxCount) {
        // The result always has maxCount slots; with 3 cached players and maxCount 10, slots 3 to
        // 9 stay null. The array is allocated before the loaded check, so a negative maxCount
        // throws even when nothing is loaded.
        OfflinePlayer[] toReturn = new OfflinePlayer[maxCount];
        OfflinePlayer[] topPlayers = getPlayers();
        if (topPlayers == null)
            return null;
        System.arraycopy(topPlayers, 0, toReturn, 0, Math.min(maxCount, topPlayers.length));
        return toReturn;
    }

    public void importFromFiles(Plugin plugin, boolean add) {
        // runTask schedules the import on the server's main thread for a later tick, so it has not
        // run when this method returns.
        new FileImportTask(this, plugin, add).runTask(plugin);
    }

    /**
     * Copies balances from the per-player data files into the SQL table, making one updateBalance
     * call per file.
     */
    static class FileImportTask extends BukkitRunnable {

        final Plugin plugin;
        /**
         * True adds each file's balance to the current SQL balance, and false overwrites it.
         */
        final boolean add;
        final SqlTokenHandler owner;
        private static final String[] strings;

        static {
            // Decodes the string table: two blobs of length-prefixed chunks, each xored with its own key
            String[] decoded = new String[6];
            int count = 0;
            String[] blobs = {"", ""};
            int[] firstLengths = {10, 6};
            int[] keys = {5, 29};
            int[] mask = {25, 122, 37, 29, 91, 77, 109};
            for (int blob = 0; blob < blobs.length; blob++) {
                String data = blobs[blob];
                int length = data.length();
                int chunkLength = firstLengths[blob];
                int offset = -1;
                while (true) {
                    offset++;
                    char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
                    int pos = 0;
                    do {
                        chars[pos] = (char) (chars[pos] ^ (keys[blob] ^ mask[pos % 7]));
                        pos++;
                    } while (pos < chars.length);
                    decoded[count++] = new String(chars).intern();
                    offset += chunkLength;
                    if (offset >= length)
                        break;
                    chunkLength = data.charAt(offset);
                }
            }
            strings = decoded;
        }

        FileImportTask(SqlTokenHandler owner, Plugin plugin, boolean add) {
            this.owner = owner;
            this.plugin = plugin;
            this.add = add;
        }

        public void run() {
            TokenEnchant.LOGGER.info(strings[0x2]);
            TokenEnchant.LOGGER.info(strings[0x1]);
            File playerFolder = new File(plugin.getDataFolder(), strings[0x5]);
            File[] files = playerFolder.listFiles(FileTokenHandler.dataFileFilter);
            for (File file : files) {
                PlayerDataFile pdf = new PlayerDataFile(file);
                pdf.load();
                double balance = pdf.getDouble(strings[0x4], 0);
                // The base name from FileTokenHandler.getFileBaseName must parse as a UUID to key
                // the row.
                UUID uuid = UUID.fromString(FileTokenHandler.getFileBaseName(file.getName()));
                if (add) {
                    // In add mode, 100 in SQL plus 25 in the file writes 125. Each write fires its
                    // own change event, so listeners may alter or cancel single imports.
                    double old = owner.fetchBalance(uuid);
                    owner.updateBalance(uuid, old + balance);
                } else {
                    owner.updateBalance(uuid, balance);
                }
            }
            // The logged count is the number of files listed, including those whose event was
            // cancelled.
            TokenEnchant.LOGGER.info(strings[0x0] + files.length + strings[0x3]);
        }
    }
}
