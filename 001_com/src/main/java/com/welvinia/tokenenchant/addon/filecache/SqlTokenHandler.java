/*
 * Keeps each player's token balance in one SQL table reached through a ServerDatabase connection
 * built from the plugin config. setup must run first, because it sets the database, the connection
 * and the table name that every query uses. Balance calls read the stored value with loadTokens
 * and write through updateTokens, which fires a change event and commits the update as a
 * transaction. reload fills a cached player array on an async task, and the loaded flag gates
 * reads of that cache. A nested task copies per-player file balances into the table, either
 * overwriting or adding.
 */
package com.welvinia.tokenenchant.addon.filecache;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.TokenHandlerType;
import com.welvinia.tokenenchant.event.TETokenChangeEvent;
import com.welvinia.tokenenchant.annotations.Tag;
import com.welvinia.tokenenchant.database.sql.ServerConnection;
import com.welvinia.tokenenchant.database.sql.ServerDatabase;
import com.welvinia.tokenenchant.internal.util.database.config.DatabaseSettings;
import com.welvinia.tokenenchant.player.offline.PlayerDataFile;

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

public class SqlTokenHandler extends TokenHandler {

	/**
	 * Config key suffix used when reading the table name; it is assigned from the string table at
	 * the end of the static block.
	 */
	private static String tableNameKey;
	
	/**
	 * Table name used when the config has no value at the built path.
	 */
	private static String defaultTableName;
	
	/**
	 * Set in setup; every statement is prepared through this database using connection.getKey().
	 */
	private ServerDatabase database;
	private ServerConnection connection;
	private String tableName;
	
	/**
	 * Each query string is built on first use and then reused, so it keeps whatever tableName held
	 * at that moment.
	 */
	private String nameUpdateQuery;
	private String selectQuery;
	private String updateQuery;
	private String countQuery;
	private String topListQuery;
	private String allPlayersQuery;
	
	/**
	 * Filled by the reload task; loaded becomes true only after this array is assigned.
	 */
	private OfflinePlayer[] topPlayers;
	/**
	 * Non-null while a reload task is pending, so reload never starts a second task.
	 */
	private BukkitTask loadTask = null;
	private boolean loaded = false;
	
	/**
	 * Holds the config paths, SQL fragments, column names, log messages and debug keys that the
	 * methods pick by index.
	 */
	private static final String[] strings;
	
	static {
		// Decodes the string table of this class.
		String[] decoded = new String[33];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char segmentLength = '\u0015';
		int position = -1;
		int key = 82;
		boolean secondPart = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + segmentLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 16;
					break;
				case 1:
					mask = 6;
					break;
				case 2:
					mask = 51;
					break;
				case 3:
					mask = 53;
					break;
				case 4:
					mask = 60;
					break;
				case 5:
					mask = 30;
					break;
				default:
					mask = 94;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			// After each segment, the next char gives the next segment's length; when the data
			// runs out, the loop switches once to the second block and then stops.
			position += segmentLength;
			if (position < dataLength) {
				segmentLength = data.charAt(position);
				continue;
			}
			if (secondPart) {
				break;
			}
			data = "";
			dataLength = "".length();
			segmentLength = ' ';
			position = -1;
			key = 32;
			secondPart = true;
		}
		strings = decoded;
		// These assignments read the finished table, so they must stay after strings is set.
		tableNameKey = strings[13];
		defaultTableName = strings[26];
	}

	/**
	 * Registers this class for debug keys, which getRecordCount and getTopList check through
	 * isDebugged before logging failures.
	 */
	public SqlTokenHandler(Plugin plugin, Object config) {
		super(plugin, config);
		
		TokenEnchant.registerDebugKeys(SqlTokenHandler.class);
	}
	
	@Override
	protected boolean setup(Plugin plugin) {
		DatabaseSettings.load(plugin.getConfig());
		
		if(!DatabaseSettings.isEnabled()) return false;
		
		String local_path = strings[21]+DatabaseSettings.DatabaseType.MySQL.name();
		
		this.database = DatabaseSettings.getDatabase();
		
		String hostname = plugin.getConfig().getString(local_path + strings[23]);
		int port = plugin.getConfig().getInt(local_path + strings[10]);
		String username = plugin.getConfig().getString(local_path + strings[15]);
		String database = plugin.getConfig().getString(local_path + strings[16]);
		String password = plugin.getConfig().getString(local_path + strings[20]);
		
		this.connection = this.database.create(hostname, port, username, database, password, null);
		
		// The table-name path is a second prefix plus the MySQL enum name plus tableNameKey, and
		// defaultTableName is the fallback.
		this.tableName = plugin.getConfig().getString(strings[5]+DatabaseSettings.DatabaseType.MySQL.name()+""+ tableNameKey , defaultTableName);
		
		createTable();
		
		return true;
	}
	
	/**
	 * Logs severe when the database reports failure and info on success; any Throwable is only
	 * printed, so setup still returns true.
	 */
	private void createTable() {
		try {
			if(!this.database.createTable(this.connection.getKey(),
					this.tableName,
					strings[25],
					strings[19])) {
				
				TokenEnchant.LOGGER.severe(strings[7]);
				
			} else {
				
				TokenEnchant.LOGGER.info(strings[6]);
			}
			
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the stored value from the first matching row, or 0 when no row exists. In that case
	 * it runs nameUpdateQuery with the uuid as parameter 1 and the player's current name as
	 * parameter 2. An SQLException becomes an IllegalStateException, so getBalance and the balance
	 * operations propagate it.
	 */
	private double loadTokens(UUID uuid) {
		
		double result = 0;
		
		/*
		 * create select query
		 */
		if(this.selectQuery == null) this.selectQuery = strings[24]+this.tableName+strings[12];
		
		try {
			final PreparedStatement select = this.database.prepareStatement(this.connection.getKey(), this.selectQuery);
			select.setString(1, uuid.toString());
			
			ResultSet set = select.executeQuery();
			
			if(set.next()) {
				result = set.getDouble(strings[2]);
			} else {

				if(this.nameUpdateQuery == null) this.nameUpdateQuery = strings[28]+this.tableName+strings[1];
				final PreparedStatement namePS = this.database.prepareStatement(this.connection.getKey(), this.nameUpdateQuery);
				namePS.setString(1, uuid.toString());
				String name = Bukkit.getOfflinePlayer(uuid).getName();
				namePS.setString(2, name);
				namePS.executeUpdate();
				if(this.nameUpdateQuery != null) {
					namePS.close();
				}
			}
			
			if(set != null) {
				set.close();
			}
			
			if(select != null) {
				select.close();
			}
			
			return result;
			
		} catch (SQLException ex) {
			throw new IllegalStateException(ex);
		}
	}
	
	/**
	 * Fires a change event carrying the stored value and the requested value a. If a listener
	 * cancels it, nothing is written and a is returned unchanged. Otherwise the event's new value
	 * replaces a and is written. The method returns the value it tried to write, even when the
	 * update failed and was rolled back.
	 */
	private double updateTokens(UUID uuid, double a) {
		
		final double current = loadTokens(uuid);
		final TETokenChangeEvent tce = fireChangeEvent(Bukkit.getOfflinePlayer(uuid), current, a);
		
		if(tce.isCancelled()) return a;

		try {
			
			// Autocommit is turned off so the update becomes visible only at the explicit commit,
			// and a failure can be rolled back.
			this.database.getConnection(this.connection.getKey()).setAutoCommit(false);
			a = tce.getNewTokenValue();
			
			if(this.updateQuery == null) {
				this.updateQuery = strings[32]+this.tableName+strings[29];
			}
			
			PreparedStatement update = this.database.prepareStatement(this.connection.getKey(), this.updateQuery);
			update.setDouble(1, a);
			update.setString(2, uuid.toString());
			update.executeUpdate();
			        
			this.database.getConnection(this.connection.getKey()).commit();
			update.close();

		} catch (SQLException e) {
			e.printStackTrace();
			try {
				if (this.database.getConnection(this.connection.getKey()) != null) {
					TokenEnchant.LOGGER.warning (strings[31]);
					this.database.getConnection(this.connection.getKey()).rollback();
				}
			} catch(SQLException excep) {
				excep.printStackTrace();
			}
			
		} finally {
			
			try {
				// Autocommit is restored in every case, so later single statements on this shared
				// connection commit on their own.
				this.database.getConnection(this.connection.getKey()).setAutoCommit(true);
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	
		
		
		return a;
	}
	
	@Tag("getRecordCount")
	private int getRecordCount() {
		final boolean debug = TokenEnchant.isDebugged(strings[18]);
		int count = 0;
		try {
			if(this.countQuery == null) {
				this.countQuery = strings[30]+this.tableName;
			}
			
			PreparedStatement select = this.database.prepareStatement(this.connection.getKey(), this.countQuery);
			
			ResultSet set = select.executeQuery();
	
			if(set.next()) count = set.getInt(strings[14]);
			
			set.close();
			select.close();
			
			return count;
			
		} catch (Throwable th) {
			
			if(debug) {
				TokenEnchant.LOGGER.severe(strings[9]);
				th.printStackTrace();
			}
		}
		
		return count;
	}
	
	@Tag("getTopList")
	private OfflinePlayer[] getTopList(final int rlimit) {
		final boolean debug = TokenEnchant.isDebugged(strings[3]);
		try {
			
			OfflinePlayer[] array = null;
			
			ResultSet result = null;
			
			PreparedStatement topPS = null;
			PreparedStatement allPS = null;
			
			if(rlimit > 0) {
				
				array = new OfflinePlayer[rlimit];
				
				if(this.topListQuery == null) {
					this.topListQuery = strings[22]+this.tableName+strings[27];
				}
				
				topPS = this.database.prepareStatement(this.connection.getKey(), this.topListQuery);
				topPS.setInt(1, rlimit);
				result = topPS.executeQuery();
					
			} else {
				// The count comes from a separate query that runs before the select, so the array
				// length reflects that earlier count.
				final int allRecords = getRecordCount();
				
				array = new OfflinePlayer[(allRecords)];
					
				if(this.allPlayersQuery == null) {
					this.allPlayersQuery = strings[11]+this.tableName+strings[0];
				}
					
				allPS = this.database.prepareStatement(this.connection.getKey(), this.allPlayersQuery);
				result = allPS.executeQuery();
			}
			
			if(result != null) {
				int c = 0;
				
				while(result.next()) {
					final String uuid = result.getString(strings[17]);
					array[c++] = Bukkit.getOfflinePlayer(UUID.fromString(uuid));
					
				}
				result.close();
			}
			
			if(topPS != null) {
				topPS.close();
			}
			
			if(allPS != null) {
				allPS.close();
			}
			
			return array;
			
		} catch (Throwable th) {
			
			if(debug) {
				TokenEnchant.LOGGER.severe(strings[8]);
				th.printStackTrace();
			}
		}
		
		return null;
	}

	@Override
	public TokenHandlerType getHandlerType() {
		return TokenHandlerType.TOKEN_SQL;
	}
	
	@Override
	protected String getID() {
		return strings[4];
	}
	
	@Override
	public double getBalance(final OfflinePlayer op) {
		return loadTokens(op.getUniqueId());
	}

	@Override
	public double setBalance(final OfflinePlayer op, double a) {
		if(a < 0) a = 0;
		
		return updateTokens(op.getUniqueId(), a);
	}

	@Override
	public double deposit(OfflinePlayer op, double a) {
		a = applyMultiplier(op, a);
		return setBalance(op, getBalance(op) + a);
	}

	@Override
	public double withdraw(OfflinePlayer op, double a) {
		if(a < 0) a *= -1;
				
		return setBalance(op, getBalance(op) - a);
	}
	
	@Override
	public boolean isSupported() {
		return this.loaded;
	}

	@Override
	public void reload() {
		this.loaded = false;
		
		if(this.loadTask != null) return;
		
		this.loadTask = new BukkitRunnable() {
			
			@Override
			public void run() {
				SqlTokenHandler.this.topPlayers = getTopList(-1);
				SqlTokenHandler.this.loaded = true;
				SqlTokenHandler.this.loadTask = null;
			}
		}.runTaskAsynchronously(this.plugin);
	}

	@Override
	public OfflinePlayer[] getAllPlayers() {
		
		if(!this.loaded) return null;
		
		return this.topPlayers;
	}

	@Override
	public OfflinePlayer[] getPlayers(int a) {
		
		OfflinePlayer[] op = new OfflinePlayer[a];
		
		OfflinePlayer[] set = getAllPlayers();
		
		if(set == null) return null;
		
		System.arraycopy(set, 0, op, 0, Math.min(a, set.length));
		
		return op;
	}
	
	/**
	 * runTask schedules the import on the server's main thread rather than running it inline.
	 */
	public void importLegacyData(Plugin plugin, boolean add) {
		new LegacyImportTask((SqlTokenHandler) this, plugin, add).runTask(plugin);
	}
	
	/**
	 * Walks player files that match FileTokenHandler.playerFileFilter in a folder under the plugin
	 * data folder. It reads each file's token value, defaulting to 0, and takes the UUID from the
	 * file's base name. In add mode it writes the stored balance plus the file value, otherwise
	 * the file value alone, and each write fires its own change event through updateTokens.
	 */
	static class LegacyImportTask extends BukkitRunnable {
		final Plugin plugin;
		final boolean add;
		final SqlTokenHandler handler;
		
		/**
		 * Holds the log messages, folder name and token key used by run.
		 */
		private static final String[] taskStrings;
		
		static {
			// Decodes the string table of this task.
			String[] decoded = new String[6];
			int count = 0;
			String data = "";
			int dataLength = "".length();
			char segmentLength = '@';
			int position = -1;
			int key = 36;
			boolean secondPart = false;
			while (true) {
				position++;
				char[] chars = data.substring(position, position + segmentLength).toCharArray();
				int index = 0;
				do {
					int mask;
					switch (index % 7) {
					case 0:
						mask = 73;
						break;
					case 1:
						mask = 12;
						break;
					case 2:
						mask = 34;
						break;
					case 3:
						mask = 127;
						break;
					case 4:
						mask = 36;
						break;
					case 5:
						mask = 96;
						break;
					default:
						mask = 115;
						break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				} while (index < chars.length);
				decoded[count++] = new String(chars).intern();
				position += segmentLength;
				if (position < dataLength) {
					segmentLength = data.charAt(position);
					continue;
				}
				if (secondPart) {
					break;
				}
				data = "";
				dataLength = "".length();
				segmentLength = '\u0017';
				position = -1;
				key = 1;
				secondPart = true;
			}
			taskStrings = decoded;
		}
		
	    LegacyImportTask(SqlTokenHandler parentHandler, Plugin plugin, boolean add) {
	        this.handler = parentHandler;
	        this.plugin = plugin;
	        this.add = add;
	    }

	    @Override
	    public void run() {
	    	
	    	TokenEnchant.LOGGER.info(taskStrings[0]);
	    	
	    	TokenEnchant.LOGGER.info(taskStrings[4]);
			
			final File players = new File(this.plugin.getDataFolder(), taskStrings[5]);
			
			File[] playerFiles = players.listFiles(FileTokenHandler.playerFileFilter);

			for(File file : playerFiles) {
				
				final PlayerDataFile playerDataFile = new PlayerDataFile(file);
				playerDataFile.load();
				
				final double tokens = playerDataFile.getDouble(taskStrings[1], 0);
				// UUID.fromString throws on a base name that is not a UUID, which ends the whole
				// run at that file.
				final UUID playerUUID = UUID.fromString(FileTokenHandler.baseName(file.getName()));

				if(this.add) {
					final double nv = this.handler.loadTokens(playerUUID);
					
					this.handler.updateTokens(playerUUID, nv + tokens);
					
				} else {
					this.handler.updateTokens(playerUUID, tokens);
				}
			}

			// Reports the number of files found, not the number of successful writes.
			TokenEnchant.LOGGER.info(taskStrings[2] + playerFiles.length + taskStrings[3]);
	    }
	}
	
}
