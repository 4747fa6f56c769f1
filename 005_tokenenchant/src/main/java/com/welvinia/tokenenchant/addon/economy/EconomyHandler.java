package com.welvinia.tokenenchant.addon.economy;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.AddOn;
import com.welvinia.tokenenchant.api.TokenHandlerType;
import com.welvinia.tokenenchant.event.TETokenChangeEvent;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/**
 * Used to handle all the different ways you can store player's token blance.
 *
 */
public abstract class EconomyHandler extends AddOn {
	private static EconomyHandler instance;
	private static boolean initialized = false;
	TokenEnchant tokenEnchant;
	private static final String[] messages;


	/**
	 * Creates a Handler for Token Storage: Vault, or TokenEnchant's own SQL or
	 * file storage.
	 *
	 * @param plugin
	 *            the main class for TE
	 * @param useTokens
	 *            whether tokens are stored by TokenEnchant instead of Vault
	 * @param enableSQL
	 *            whether the TokenEnchant storage uses SQL instead of a file
	 * @return the economy handler
	 */
	public static EconomyHandler create(final Plugin plugin, final boolean useTokens, final boolean enableSQL) {
		if (useTokens)
			instance = enableSQL ? new SqlTokenHandler(plugin, null) : new FileTokenHandler(plugin, null);
		else
			instance = new VaultEconomyHandler(plugin, null);

		TokenEnchant.LOGGER.info(messages[1] + instance);

		initialized = true;
		return instance;
	}

	/**
	 *
	 *
	 * Gets the instance of the EconomyHandler
	 *
	 *
	 * @return the current EconomyHandler in used.
	 */
	public static EconomyHandler getInstance() {
		return instance;
	}

	/**
	 * Instantiates a new economy handler.
	 *
	 * @param plugin
	 *            the plugin
	 * @param object
	 *            the object
	 */
	protected EconomyHandler(final Plugin plugin, final Object object) {
		super(plugin, object);

		tokenEnchant = (TokenEnchant) plugin;

		init(plugin);
	}

	/**
	 * Gets the handler type.
	 *
	 * @return the handler type
	 */
	public abstract TokenHandlerType getHandlerType();

	abstract boolean init(Plugin plugin);

	@Override
	protected String getID() {
		return messages[0];
	}

	/**
	 * Gets the token balance.
	 *
	 * @param player
	 *            the player
	 * @return the balance
	 */
	public abstract double getBalance(OfflinePlayer player);

	/**
	 * Sets the token balance.
	 *
	 * @param player
	 *            the player
	 * @param value
	 *            the value
	 * @return the balance
	 */
	public abstract double setBalance(OfflinePlayer player, double value);

	/**
	 * Deposit tokens to player.
	 *
	 * @param player
	 *            the player
	 * @param amount
	 *            the amount
	 * @return the amount
	 */
	public abstract double deposit(OfflinePlayer player, double amount);

	/**
	 * Withdraw tokens from a player.
	 *
	 * @param player
	 *            the player
	 * @param amount
	 *            the amount
	 * @return the amount
	 */
	public abstract double withdraw(OfflinePlayer player, double amount);

	/**
	 * returns true when this handler is ready to be used.
	 *
	 * @return true, if is ready
	 */
	public boolean isReady() {
		return true;
	}

	/**
	 * used on closing TokenEnchant.
	 */
	public abstract void close();

	/**
	 * returns an array of all known players.
	 *
	 * @return players
	 */
	public abstract OfflinePlayer[] getPlayers();

	/**
	 * used to get's players from offset.
	 *
	 * @param offset
	 *            the offset
	 * @return players
	 */
	public abstract OfflinePlayer[] getPlayersFrom(int offset);

	/**
	 * Called when a player logins to the server.
	 *
	 * @param player
	 *            the player
	 */
	public void onJoin(final OfflinePlayer player) {

	}

	/**
	 * called when a player leaves the server.
	 *
	 * @param player
	 *            the player
	 */
	public void onQuit(final OfflinePlayer player) {

	}

	/**
	 * called when a player dies in while onlne.
	 *
	 * @param player
	 *            the player
	 */
	public void onDeath(final OfflinePlayer player) {

	}

	/**
	 * Fire change event.
	 *
	 * @param player
	 *            the player
	 * @param oldTokens
	 *            the old tokens
	 * @param newTokens
	 *            the new tokens
	 * @return the TE token change event
	 */
	TETokenChangeEvent fireChangeEvent(final OfflinePlayer player, final double oldTokens, final double newTokens) {
		final TETokenChangeEvent event = new TETokenChangeEvent(player, oldTokens, newTokens, getHandlerType());
		TokenEnchant.getInstance().getServer().getPluginManager().callEvent(event);

		return event;
	}

	private static int[] guard;

	public static int[] getGuard() {
		return guard;
	}

	public static void setGuard(int[] guard) {
		EconomyHandler.guard = guard;
	}

	static {
		setGuard(null);

		final String packed = "";
		final int packedLength = packed.length();
		final String[] decoded = new String[2];
		int count = 0;
		int segmentLength = 12;
		int offset = -1;

		// each segment is preceded by a char holding its length
		while (true) {
			offset++;
			final char[] chars = packed.substring(offset, offset + segmentLength).toCharArray();
			int index = 0;

			do {
				final int key;
				switch (index % 7) {
				case 0:
					key = 34;
					break;
				case 1:
					key = 14;
					break;
				case 2:
					key = 62;
					break;
				case 3:
					key = 23;
					break;
				case 4:
					key = 83;
					break;
				case 5:
					key = 22;
					break;
				default:
					key = 65;
					break;
				}
				chars[index] = (char) (chars[index] ^ (19 ^ key));
				index++;
			} while (index < chars.length);

			decoded[count++] = new String(chars).intern();

			offset += segmentLength;
			if (offset >= packedLength)
				break;
			segmentLength = packed.charAt(offset);
		}

		messages = decoded;
		initialized = false;
	}
}
