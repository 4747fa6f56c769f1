package com.welvinia.tokenenchant.listener;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.addon.cache.TokenHandler;
import com.welvinia.tokenenchant.event.listener.PriorityOverride;
import com.welvinia.tokenenchant.playerdata.PlayerItems;

import java.util.ArrayList;
import java.util.HashMap;

import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class TokenItemListener extends BaseListener {
	private static final String[] strings;

	static {
		// Both encoded tables are split into length-prefixed chunks, each decoded with its own seed.
		final String[] decoded = new String[5];
		java.util.Arrays.fill(decoded, "");
		int index = 0;
		String encoded = "";
		int length = encoded.length();
		char chunkLength = '\u000f';
		int offset = -1;
		int seed = 95;
		boolean lastPart = false;
		while (length > 0) {
			offset++;
			decoded[index++] = decode(encoded.substring(offset, offset + chunkLength), seed);
			if ((offset += chunkLength) < length) {
				chunkLength = encoded.charAt(offset);
				continue;
			}
			if (lastPart) {
				break;
			}
			lastPart = true;
			encoded = "";
			length = encoded.length();
			chunkLength = '\u0013';
			offset = -1;
			seed = 51;
		}
		strings = decoded;
	}

	private static String decode(final String chunk, final int seed) {
		final char[] chars = chunk.toCharArray();
		int i = 0;
		do {
			final int key;
			switch (i % 7) {
				case 0:
					key = 39;
					break;
				case 1:
					key = 32;
					break;
				case 2:
					key = 46;
					break;
				case 3:
					key = 76;
					break;
				case 4:
					key = 42;
					break;
				case 5:
					key = 66;
					break;
				default:
					key = 66;
					break;
			}
			chars[i] = (char) (chars[i] ^ (seed ^ key));
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

	public TokenItemListener(final TokenEnchant plugin, final PluginConfig settings) {
		super(plugin, settings);
	}

	private int countTokens(final Inventory inventory) {
		int count = 0;

		final HashMap<Integer, ? extends ItemStack> all = inventory.all(settings.getTokenItem().getType());
		for (final int slot : all.keySet()) {
			final ItemStack item = inventory.getItem(slot);
			if (settings.isTokenItem(item)) {
				count += item.getAmount();
			}
		}

		return count;
	}

	@EventHandler(priority = EventPriority.HIGH)
	@PriorityOverride(key = "PlayerInteractEvent_TokenItem")
	public void onPlayerInteract(final PlayerInteractEvent event) {
		if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.RIGHT_CLICK_AIR
				&& event.getAction() != Action.LEFT_CLICK_BLOCK) {
			return;
		}
		if (event.getHand() == EquipmentSlot.OFF_HAND) {
			return;
		}

		final Player player = event.getPlayer();
		final ItemStack item = PlayerItems.getHeldItem(player);

		if (!settings.isTokenItem(item)) {
			return;
		}

		if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.RIGHT_CLICK_AIR) {
			return;
		}

		if (event.getClickedBlock() != null && (event.getClickedBlock().getState() instanceof Sign)) {
			if (isShopSign((Sign) event.getClickedBlock().getState())) {
				return;
			}
		}

		final Inventory inventory = player.getInventory();
		if (countTokens(inventory) < 1) {
			final String template = settings.getMessage(strings[3]);
			if (template != null && !template.isEmpty()) {
				final String message = template.replace(strings[1], "" + settings.getTokenValue());
				PluginConfig.sendMessage(player, strings[2], message);
			}
			event.setCancelled(true);
			return;
		}

		final HashMap<Integer, ? extends ItemStack> all = inventory.all(item.getType());
		final ArrayList<Integer> tokenItems = new ArrayList<Integer>();
		double tokenCount = 0;

		for (final int slot : all.keySet()) {
			final ItemStack tmpItem = inventory.getItem(slot);
			if (tmpItem == null) {
				continue;
			}
			if (settings.isTokenItem(tmpItem)) {
				tokenCount += tmpItem.getAmount();
				tokenItems.add(slot);
			}
		}

		tokenCount *= settings.getTokenValue();

		for (final int slot : tokenItems) {
			inventory.clear(slot);
		}

		TokenHandler.getInstance().addTokens(player, tokenCount);

		final String template = settings.getMessage(strings[4]);
		if (template != null && !template.isEmpty()) {
			final String message = plugin.getConf().format(template, tokenCount);
			PluginConfig.sendMessage(player, strings[0], message);
		}
		new BukkitRunnable() {
			@Override
			public void run() {
				player.updateInventory();
			}
		}.runTaskLater(plugin, 0);
		event.setCancelled(true);
	}

}
