/*
 * Supplies the base for potion-style enchant handlers built on EnchantHandler. A config key is
 * decoded once when the class loads and shared by every subclass instance, and setConfig stores it
 * in KEY before loading the matching config. The deprecated hasPotionEffect overloads only forward
 * to the hasCE lookups of CEHandler and return their EnchantInfo unchanged.
 */
package com.welvinia.tokenenchant.api;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public abstract class PotionHandler extends EnchantHandler {

	private static final String configKey;

	static {
		// Runs once per class load, so every handler instance reads the same interned key.
		configKey = decode("");
	}

	public PotionHandler(TokenEnchantAPI plugin) throws InvalidTokenEnchantException {
		super(plugin);
	}

	// XOR-decodes an encoded string constant
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int i = 0;
		do {
			int key;
			// The key cycles with period 7, so positions 0, 7 and 14 share one key; XOR with the
			// same value twice restores the original character.
			switch (i % 7) {
			case 0:
				key = 53;
				break;
			case 1:
				key = 107;
				break;
			case 2:
				key = 27;
				break;
			case 3:
				key = 97;
				break;
			case 4:
				key = 101;
				break;
			case 5:
				key = 12;
				break;
			default:
				key = 62;
				break;
			}
			chars[i] = (char) (chars[i] ^ (119 ^ key));
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

	@Override
	protected void setConfig() {
		// KEY has to be assigned first because getConfigInstance is handed KEY to find this
		// handler's config.
		KEY = configKey;

		config = getConfigInstance(plugin, KEY, this.getClass());
	}

	/**
	 * Potion enchants are not instant.
	 *
	 * @return false
	 */
	@Override
	public boolean isInstant() {
		return false;
	}


	/**
	 * Serves the same purpose as {@link CEHandler#hasCE(Player)}
	 *
	 * @param player
	 *         the player instance
	 *
	 * @return information about the player's CE
	 *
	 * @deprecated use {@link #hasCE(Player)} instead
	 */
	@Deprecated
	protected EnchantInfo hasPotionEffect(Player player) {
		return hasCE(player);
	}

	@Deprecated
	protected EnchantInfo hasPotionEffect(Player player, Class type) {
		// The type argument is not passed on, so this returns the same result as
		// hasPotionEffect(player).
		return hasCE(player);
	}

	@Deprecated
	protected EnchantInfo hasPotionEffect(Player player, ItemStack item) {
		return hasCE(player, item);
	}

	@Deprecated
	protected EnchantInfo hasPotionEffect(Player player, ItemStack item, Class<?> type) {
		return CEHandler.hasCE(player, item, type);
	}

	@Deprecated
	protected EnchantInfo hasPotionEffect(Player player, ItemStack item, Object source) {
		return CEHandler.hasCE(player, item, source);
	}
}
