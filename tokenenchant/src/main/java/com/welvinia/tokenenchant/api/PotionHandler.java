package com.welvinia.tokenenchant.api;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public abstract class PotionHandler extends EnchantHandler {

	public PotionHandler(TokenEnchantAPI plugin) throws InvalidTokenEnchantException {
		super(plugin);
	}

	@Override
	protected void setConfig() {
		KEY = configKey;
		config = getConfigInstance(plugin, KEY, getClass());
	}

	@Override
	public boolean isInstant() {
		return false;
	}	

	/**
	 * @return the enchantment.
	 */
	@Deprecated
	protected EnchantInfo hasPotionEffect(Player p) {
		return hasCE(p);
	}

	/**
	 * @param armorSlotType ignored.
	 * @return the enchantment.
	 */
	@Deprecated
	protected EnchantInfo hasPotionEffect(Player p, @SuppressWarnings("rawtypes") Class armorSlotType) {
		return hasCE(p);
	}

	/**
	 * @param itemInHand The itemInHand to determine if the Player has the enchantment.
	 * @return the enchantment.
	 */
	@Deprecated
	protected EnchantInfo hasPotionEffect(Player p, ItemStack itemInHand) {
		return hasCE(p, itemInHand);
	}

	/**
	 * @param itemInHand The itemInHand to determine if the Player has the enchantment.
	 * @param armorSlotType The armorSlotType to determine if Player has the enchantment.
	 * @return the enchantment.
	 */
	@Deprecated
	protected EnchantInfo hasPotionEffect(Player p, ItemStack itemInHand, Class<?> armorSlotType) {
		return CEHandler.hasCE(p, itemInHand, armorSlotType);
	}

	/**
	 * @param itemInHand The itemInHand to determine if the Player has the
	 *                enchantment.
	 * @param armorSlot The armorSlot to determine if Player has the
	 *                enchantment.
	 * @return the enchantment.
	 */
	@Deprecated
	protected EnchantInfo hasPotionEffect(Player p, ItemStack itemInHand, Object armorSlot) {
		return CEHandler.hasCE(p, itemInHand, armorSlot);
	}

	// Decodes an obfuscated string constant.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
				case 0:
					key = 45;
					break;
				case 1:
					key = 37;
					break;
				case 2:
					key = 124;
					break;
				case 3:
					key = 41;
					break;
				case 4:
					key = 71;
					break;
				case 5:
					key = 7;
					break;
				default:
					key = 10;
					break;
			}
			chars[i] = (char) (chars[i] ^ (40 ^ key));
		}
		return new String(chars).intern();
	}

	private static final String configKey = decode("");
}
