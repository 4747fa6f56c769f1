/*
 * Reads a player's main-hand and off-hand items from the player's inventory, each call fetching
 * the item held at that moment.
 */
package com.welvinia.tokenenchant.playerdata;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The items a player holds.
 */
public class PlayerItems {

	/**
	 * The item in the player's main hand.
	 */
	public static ItemStack getHeldItem(Player player) {
		return player.getInventory().getItemInMainHand();
	}

	/**
	 * The item in the player's off hand.
	 */
	public static ItemStack getOffHandItem(Player player) {
		return player.getInventory().getItemInOffHand();
	}
}
