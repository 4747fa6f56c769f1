package com.welvinia.tokenenchant.api;

import com.welvinia.tokenenchant.logging.Loggers;

import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class TokenEnchantAPI extends JavaPlugin {
	public static boolean DEBUG = false;
	public static final Logger LOGGER = Loggers.createLogger(decode(""));

	private static TokenEnchantAPI instance;

	private static String label;
	static {
		if (getLabel() != null) {
			setLabel("");
		}
	}

	// Decodes an obfuscated string constant.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
				case 0:
					key = 22;
					break;
				case 1:
					key = 51;
					break;
				case 2:
					key = 53;
					break;
				case 3:
					key = 120;
					break;
				case 4:
					key = 47;
					break;
				case 5:
					key = 40;
					break;
				default:
					key = 37;
					break;
			}
			chars[i] = (char) (chars[i] ^ (114 ^ key));
		}
		return new String(chars).intern();
	}

	public static boolean debug() {
		return DEBUG;
	}

	public static TokenEnchantAPI getInstance() {
		return instance;
	}

	@Override
	public void onEnable() {
		instance = this;
	}

	public abstract double getTokens(OfflinePlayer p);

	public abstract String getTokensInString(OfflinePlayer p);

	public abstract double setTokens(OfflinePlayer p, double amount);

	public abstract double addTokens(OfflinePlayer p, double amount);

	public abstract double removeTokens(OfflinePlayer p, double amount);

	public abstract boolean isBalanceTopAvailable();

	public abstract void calculateBalanceTop();

	public abstract OfflinePlayer[] getBalanceTop();

	public abstract OfflinePlayer[] getBalanceTop(int num);

	public abstract boolean isValid(String input, Location loc);

	/**
	 * @param enchant enchant to lookup the name for.
	 */
	public abstract String getRealName(String enchant);

	/**
	 * @param enchant enchant to lookup.
	 */
	public abstract CEHandler getEnchantment(String enchant);

	/**
	 * @param enchantName enchant to lookup the max for.
	 * @return the max for your given enchant.
	 */
	public abstract int getMaxFor(String enchantName);

	/**
	 * @param enchantName your enchantName.
	 * @return the permission node for your given enchant.
	 */
	public abstract String getPermissionNode(String enchantName);

	public abstract ItemStack enchant(
		Player p, ItemStack item, String enchantName, int level, boolean force, double mcm, boolean sound);

	public abstract ItemStack disenchant(Player p, ItemStack item, String enchantName, boolean cost, boolean ignoreCost);

	public abstract ItemStack repair(Player p, ItemStack item);

	public abstract ItemStack repair(Player p, ItemStack item, double divisor);

	/**
	 * @param item the target item
	 * @return the cost needed to repair this item
	 */
	public abstract double calcRepairCost(ItemStack item);

	public abstract boolean exceedsMaximumEnchantNumber(Player p, ItemStack i);

	/**
	 * Checks to see if the item can have the enchantment applied.
	 * @param i     Item to check
	 * @param enchant Enchantment to check
	 * @return If the provided enchantment can be applied to the item
	 */
	public abstract boolean isAllowed(ItemStack i, String enchant);

	@Deprecated
	public abstract boolean canUse(Player player, EnchantInfo e);
	/**
	 * @param player The player to check
	 * @param enchant The enchantment to check
	 * @return whether the player can use the enchantment
	 */
	public abstract boolean canUse(Player player, Enchantment enchant);

	public abstract CEHandler.MergeMode getDefaultMergeMode();

	public abstract Map<CEHandler, Integer> getEnchantments(ItemStack i);

	/**
	 * @return the cost needed to apply requested level & enchant.
	 */
	public abstract double calcCost(String enchant, int level, int cost);

	public abstract double calcCost(Player player, String enchantName);

	public abstract int calcCooldown(String enchantName, int level);

	public abstract double calcOccurrence(String enchantName, int level);

	public abstract String getEnchantmentLorePrefix();

	public static void setLabel(String label) {
		TokenEnchantAPI.label = label;
	}

	public static String getLabel() {
		return label;
	}
}
