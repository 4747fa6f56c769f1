package com.welvinia.tokenenchant.api;

import com.welvinia.tokenenchant.util.logging.LogFactory;

import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class TokenEnchantAPI extends JavaPlugin {

	// Debug mode
	public static boolean DEBUG;

	// The logger
	public static final Logger LOGGER;
	
	private static TokenEnchantAPI instance;

	static {
		if (!TokenEnchantAPI.isLocked()) {
			TokenEnchantAPI.setLocked(true);
		}
		String loggerName = decode("");
		DEBUG = false;
		LOGGER = LogFactory.getLogger(loggerName);
	}

	// XOR-decodes an encoded string constant
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int i = 0;
		do {
			int key;
			switch (i % 7) {
			case 0:
				key = 109;
				break;
			case 1:
				key = 105;
				break;
			case 2:
				key = 10;
				break;
			case 3:
				key = 107;
				break;
			case 4:
				key = 112;
				break;
			case 5:
				key = 33;
				break;
			default:
				key = 104;
				break;
			}
			chars[i] = (char) (chars[i] ^ (62 ^ key));
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

	/**
	 * Returns the debug status
	 *
	 * @return true if debug is enabled, otherwise false
	 */
	public static boolean debug() {
		return DEBUG;
	}

	/**
	 * Get the API instance
	 * 
	 */
	public static TokenEnchantAPI getInstance() {
		return instance;
	}

	/*
	 * Stores this plugin as the API instance
	 */
	@Override
	public void onEnable() {
		instance = this;
	}
	/**
	 * Get the token balance of an offline player
	 * 
	 * @param op the offline player
	 * @return the balance
	 */
	public abstract double getTokens(OfflinePlayer op);

	/**
	 * Get the token balance of an offline player in String form
	 * 
	 * @param op the offline player
	 * @return the balance in string
	 */
	public abstract String getTokensInString(OfflinePlayer op);

	public abstract double setTokens(OfflinePlayer op, double amount);

	public abstract double addTokens(OfflinePlayer op, double amount);

	public abstract double removeTokens(OfflinePlayer op, double amount);

	/**
	 * Check if the balance top is available
	 * 
	 * @return true if ready
	 */
	public abstract boolean isBalanceTopAvailable();

	/**
	 * Calculate the balance top
	 */
	public abstract void calculateBalanceTop();

	/**
	 * Get the balance top
	 * 
	 * @return the offline players in an array
	 */
	public abstract OfflinePlayer[] getBalanceTop();

	public abstract OfflinePlayer[] getBalanceTop(int amount);

	public abstract boolean isValid(String enchant, Location loc);

	public abstract String getRealName(String enchant);

	public abstract CEHandler getEnchantment(String enchant);

	public abstract int getMaxFor(String enchant);

	public abstract String getPermissionNode(String enchant);

	public abstract ItemStack enchant(Player player, ItemStack itemStack, String enchant, int level, boolean useBook,
			double costFactor, boolean checks);

	public abstract ItemStack disenchant(Player player, ItemStack itemStack, String id, boolean giveBook,
			boolean chargePlayer);

	public abstract ItemStack repair(Player player, ItemStack itemStack);

	public abstract ItemStack repair(Player player, ItemStack itemStack, double costFactor);

	/**
	 * 
	 * @param item   - Item to calc for
	 * @return the cost
	 */
	public abstract double calcRepairCost(ItemStack item);

	public abstract boolean exceedsMaximumEnchantNumber(Player player, ItemStack item);

	public abstract boolean isAllowed(ItemStack item, String enchant);

	@Deprecated
	public abstract boolean canUse(Player player, EnchantInfo ei);

	public abstract boolean canUse(Player player, Enchantment enchant);

	public abstract CEHandler.MergeMode getDefaultMergeMode();

	public abstract Map<CEHandler, Integer> getEnchantments(ItemStack itemStack);

	public abstract double calcCost(String enchant, int level, int prevLevel);

	public abstract double calcCost(Player player, String value);

	public abstract int calcCooldown(String enchant, int level);

	public abstract double calcOccurrence(String enchant, int level);

	public abstract String getEnchantmentLorePrefix();
	
	// ------------------------------------------------------------------------
	// Lock flag

	// The lock
	private static boolean locked;

	// Set the lock
	public static void setLocked(boolean value) {
		locked = value;
	}

	// Get the lock value reversed
	public static boolean isLocked() {
		boolean state = TokenEnchantAPI.isUnlocked();

		// Returns false if it is locked
		return !state;
	}

	// Get the lock value
	public static boolean isUnlocked() {
		return TokenEnchantAPI.locked;
	}

}
