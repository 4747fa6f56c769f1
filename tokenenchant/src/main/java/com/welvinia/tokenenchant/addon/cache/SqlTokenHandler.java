/*
 * Keeps player token balances in a SQL table reached through the store and connection entry that
 * ConfigHelper supplies. setup must run first: it reads the connection settings and table name
 * from the plugin config, then creates the table and its index. Reads go through queryTokens,
 * which inserts a zero-balance row for an unknown player. Writes go through updateTokens, which
 * raises a TETokenChangeEvent and then updates the row inside a manual transaction. reload fills a
 * cached player list on an async task, and getAllPlayers and getTopPlayers serve only that cache,
 * once loaded is true.
 */
package com.welvinia.tokenenchant.addon.cache;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.TokenHandlerType;
import com.welvinia.tokenenchant.core.internal.config.ConfigHelper;
import com.welvinia.tokenenchant.core.store.sql.SqlConnectionStore;
import com.welvinia.tokenenchant.core.store.sql.SqlConnector;
import com.welvinia.tokenenchant.event.TETokenChangeEvent;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class SqlTokenHandler extends TokenHandler {

    /**
     * Config key suffix, taken from the string table in the static block; setup appends it to
     * build the key that names the table.
     */
    private static String configPath;
    /**
     * Table name that setup uses when the config has no table setting.
     */
    private static String defaultTable;
    private SqlConnectionStore database;
    private SqlConnector connection;
    private String tableName;
    /**
     * Non-null while a reload query is still running, so a second reload call does not start
     * another task; the task clears it when it finishes.
     */
    private BukkitTask loadingTask = null;
    private OfflinePlayer[] cachedPlayers;
    /**
     * Written by the async reload task; while false, getAllPlayers and getTopPlayers return null
     * rather than a partly built list.
     */
    private boolean loaded = false;
    
	private static final String strings6[];

    static {
        // Builds the shared string table before configPath and defaultTable read their entries at
        // the end of this block.
        String[] decoded = new String[37];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String blob = "";
        int blobLength = "".length();
        int segmentLength = '\n';
        int key = 111;
        boolean lastBlob = false;
        int position = -1;
        // Each segment is preceded by its length; the first length is fixed.
        while (blobLength > 0) {
            position++;
            decoded[count++] = decode(blob.substring(position, position + segmentLength), key);
            position += segmentLength;
            if (position < blobLength) {
                segmentLength = blob.charAt(position);
                continue;
            }
            if (lastBlob) {
                break;
            }
            // The second table uses its own first length and key.
            blob = "";
            blobLength = "".length();
            segmentLength = 14;
            key = 57;
            position = -1;
            lastBlob = true;
        }
        strings6 = decoded;
        configPath = strings6[0];
        defaultTable = strings6[8];
    }

    /**
     * Applies an XOR to each char, using the key combined with a mask chosen by index % 7; a
     * second call with the same key restores the input.
     */
    private static String decode(String segment, int key) {
        char[] chars = segment.toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 109;
                    break;
                case 1:
                    mask = 9;
                    break;
                case 2:
                    mask = 65;
                    break;
                case 3:
                    mask = 33;
                    break;
                case 4:
                    mask = 73;
                    break;
                case 5:
                    mask = 2;
                    break;
                default:
                    mask = 11;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
	
    public SqlTokenHandler(Plugin plugin, Object input) {
        super(plugin, input);
    }

    @Override
	protected boolean setup(Plugin plugin) {
        ConfigHelper.load(plugin.getConfig());
        // When ConfigHelper reports storage disabled, the method returns before any connection
        // entry exists, so the query methods below cannot be used.
        if (!ConfigHelper.isEnabled()) {
            return false;
        }
        
		// Connection keys are read under a prefix made from a fixed key plus the MySQL enum name;
		// the host, port, database, user and password each add their own suffix.
		String prefix = strings6[21] + ConfigHelper.DatabaseType.MySQL.name();
		String serverName = plugin.getConfig()
				.getString(prefix + strings6[32]);
		int portNumber = plugin.getConfig()
				.getInt(prefix + strings6[2]);
		String databaseName = plugin.getConfig()
				.getString(prefix + strings6[4]);
		String user = plugin.getConfig()
				.getString(prefix + strings6[25]);
		String password = plugin.getConfig()
				.getString(prefix + strings6[20]);

		this.database = ConfigHelper.getStore();
		this.connection = database.createEntry(serverName, portNumber, databaseName,
				user, password, null);
		
		// The table name key combines a second prefix, the MySQL enum name and configPath, and
		// defaultTable fills in when the key is absent.
		tableName = plugin.getConfig()
				.getString(strings6[3] + ConfigHelper.DatabaseType.MySQL.name() + "" + configPath, defaultTable);
		
		// Runs synchronously during setup; setup still returns true when table creation fails,
		// because initTables only logs the failure.
		initTables();
		
        return true;
    }
	
	private void initTables() {
		try {
			String tableSql = strings6[6];
			String indexSql = strings6[16];
			// executeTemplate reporting false produces a severe log line; any thrown error is
			// printed and never reaches setup.
			if (!database.executeTemplate(connection.getDatabase(),
					tableName, tableSql, indexSql)) {
				TokenEnchant.LOGGER.severe(strings6[30]);
			} else {
				TokenEnchant.LOGGER.info(strings6[13]);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
    
	private boolean hasAccount(UUID playerId) {
		String sql = strings6[14] + tableName
				+ strings6[7];
		PreparedStatement statement = database.prepare(connection.getDatabase(), sql);
		try {
			// The query's single placeholder takes the UUID string, and any returned row counts as
			// an existing account.
			statement.setString(1, playerId.toString());
			ResultSet resultSet = statement.executeQuery();
			return resultSet.next();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Query the database with the player UUID. If a player can not be found,
	 * then create an account automatically.
	 * 
	 * @param playerId
	 *            of the player.
	 */
	final double queryTokens(UUID playerId) {
		double balance = 0d;
		String value = playerId.toString();
		// For a new player this branch inserts a row with the player's name and a balance of "0"
		// and returns 0 without reading back. If the insert fails, the method also returns 0,
		// after printing the error.
		if (!hasAccount(playerId)) {
			try {
				String playerName = Bukkit.getOfflinePlayer(playerId).getName();
				String sql = strings6[36] + tableName
						+ strings6[5] + value
						+ strings6[24] + playerName
						+ strings6[27] + "0"
						+ strings6[26];
				database.prepare(connection.getDatabase(), sql).executeUpdate();
				return balance;
			} catch (SQLException e) {
				e.printStackTrace();
				return balance;
			}
		}

		try {
			String sql = strings6[34] + tableName
					+ strings6[28];
			PreparedStatement statement = database.prepare(connection.getDatabase(), sql);
			statement.setString(1, playerId.toString());

			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				// If the row is gone between the two queries, resultSet.next is false and the
				// method returns 0.
				balance = resultSet.getDouble(strings6[9]);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return balance;
	}
    
	private double updateTokens(UUID playerId, double tokens) {
		// Reading the old balance also creates the row when it is missing, so the UPDATE below
		// always has a row to change.
		double oldBal = queryTokens(playerId);
		TETokenChangeEvent event = createChangeEvent(Bukkit.getOfflinePlayer(playerId), oldBal, tokens);
		// A cancelled event stores nothing, yet the requested value is still returned to the
		// caller.
		if (event.isCancelled()) {
			return tokens;
		}
		try {
			// With auto-commit off, the UPDATE takes effect only at commit. After a failure the
			// row is rolled back, and finally turns auto-commit back on for other users of the
			// shared connection.
			database.getValue(connection.getDatabase()).setAutoCommit(false);
			
			// A listener may replace the value: setTokens(p, 30) with a listener that sets 25
			// stores and returns 25.
			tokens = event.getNewTokenValue();
			String sql = strings6[19] + tableName
					+ strings6[11];
			PreparedStatement statement = database.prepare(connection.getDatabase(), sql);
			statement.setDouble(1, tokens);
			statement.setString(2, playerId.toString());
			statement.executeUpdate();
			
			database.getValue(connection.getDatabase()).commit();
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				if (database.getValue(connection.getDatabase()) != null) {
					TokenEnchant.LOGGER.warning(strings6[12]);
					database.getValue(connection.getDatabase()).rollback();
				}
			} catch (SQLException excep) {
				excep.printStackTrace();
			}
		} finally {
			try {
				database.getValue(connection.getDatabase()).setAutoCommit(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return tokens;
	}

    // Gives ImportTask access to the private balance update.
    static double applyTokens(SqlTokenHandler handler, UUID playerId, double tokens) {
        return handler.updateTokens(playerId, tokens);
    }
	
	private int countPlayers() {
		int count = 0;
		try {
			String sql = strings6[31] + tableName;
			PreparedStatement statement = database.prepare(connection.getDatabase(), sql);
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				// Any failure, including a missing row, leaves the count at 0, and it is logged
				// only in debug mode.
				count = resultSet.getInt(strings6[29]);
			}
		} catch (Throwable t) {
			if (TokenEnchant.debug()) {
				TokenEnchant.LOGGER.severe(strings6[18]);
				t.printStackTrace();
			}
		}
		return count;
	}
	
	private OfflinePlayer[] queryTopPlayers(int limit) {
		OfflinePlayer[] toReturn = null;
		String sql;
		// A positive limit sizes the array to limit and appends limit to the query. Any other
		// value sizes it by countPlayers and fetches every row. Slots past the last row stay null.
		if (limit > 0) {
			toReturn = new OfflinePlayer[limit];
			sql = strings6[35] + tableName
					+ strings6[17] + limit + strings6[33];
		} else {
			int size = countPlayers();
			toReturn = new OfflinePlayer[size];
			sql = strings6[10] + tableName
					+ strings6[23];
		}
		try {
			PreparedStatement statement = database.prepare(connection.getDatabase(), sql);
			ResultSet resultSet = statement.executeQuery();
			int count = 0;
			while (resultSet.next()) {
				String uuid = resultSet.getString(strings6[15]);
				toReturn[count++] = Bukkit.getOfflinePlayer(UUID.fromString(uuid));
			}
		} catch (Throwable t) {
			if (TokenEnchant.debug()) {
				TokenEnchant.LOGGER.severe(strings6[22]);
				t.printStackTrace();
			}
			toReturn = null;
		}
		return toReturn;
	}

    @Override
    public TokenHandlerType getType() {
        return TokenHandlerType.TOKEN_SQL;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.welvinia.tokenenchant.addon.cache.TokenHandler#getID()
     */
    @Override
    protected String getID() {
        return strings6[1];
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.welvinia.tokenenchant.addon.cache.TokenHandler#getBalance(org.bukkit.
	 * OfflinePlayer)
	 */
	@Override
	public double getBalance(OfflinePlayer player) {
		return queryTokens(player.getUniqueId());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.welvinia.tokenenchant.addon.cache.TokenHandler#setTokens(org.bukkit.
	 * OfflinePlayer, double)
	 */
	@Override
	public double setTokens(OfflinePlayer player, double tokens) {
		// Clamps negative input to zero, which also catches removeTokens results: a balance of 3
		// minus 10 gives -7, stored as 0.
		if (tokens < 0) {
			tokens = 0;
		}
		return updateTokens(player.getUniqueId(), tokens);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.welvinia.tokenenchant.addon.cache.TokenHandler#addTokens(org.bukkit.
	 * OfflinePlayer, double)
	 */
	@Override
	public double addTokens(OfflinePlayer player, double tokens) {
		// Only the added amount passes through applyMultiplier; the current balance is added
		// unchanged, and the sum goes through the same clamp and event as a direct set.
		tokens = getBalance(player) + applyMultiplier(player, tokens);
		return setTokens(player, tokens);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.welvinia.tokenenchant.addon.cache.TokenHandler#removeTokens(org.bukkit
	 * .OfflinePlayer, double)
	 */
	@Override
	public double removeTokens(OfflinePlayer player, double tokens) {
		if (tokens < 0) {
			// The sign is dropped, so removing -5 removes 5, just as removing 5 does.
			tokens *= -1;
		}
		tokens = getBalance(player) - tokens;
		return setTokens(player, tokens);
	}
    
    @Override
    public boolean isAvailable() {
        // Stays false from construction until the first reload task finishes, and again during
        // each later reload.
        return loaded;
    }
    
    @Override
    public void reload() {
        // Reload the player list in the background.
        this.loaded = false;
        // loaded is cleared even when a task is already running; that task still sets it back to
        // true, so no second query is needed.
        if (this.loadingTask == null) {
            final int noLimit = -1;
            this.loadingTask = new BukkitRunnable() {
                @Override
                public void run() {
                    cachedPlayers = queryTopPlayers(noLimit);
                    loaded = true;
                    loadingTask = null;
                }
            }.runTaskAsynchronously(this.plugin);
        }
    }

    @Override
    public OfflinePlayer[] getAllPlayers() {
        // Even when loaded is true this can be null, if the reload query failed.
        return this.loaded ? cachedPlayers : null;
    }
    
    @Override
    public OfflinePlayer[] getTopPlayers(int limit) {
        // Copies the first min(limit, cached length) entries: limit 10 with 4 cached players gives
        // 4 players followed by 6 nulls.
        OfflinePlayer[] toReturn = new OfflinePlayer[limit];
        OfflinePlayer[] players =  getAllPlayers();
        if (players == null) {
            return null;
        }
        System.arraycopy(players, 0, toReturn, 0, Math.min(limit, players.length));
        return toReturn;
    }
    
    public void importLegacyData(Plugin plugin, boolean merge) {
        // runTask schedules the import on the server's main thread, and merge becomes ImportTask's
        // add flag.
        new ImportTask(this, plugin, merge).runTask(plugin);
    }

}
