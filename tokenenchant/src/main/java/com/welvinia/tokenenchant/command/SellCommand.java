package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.addon.cache.TokenHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

class SellCommand extends BaseCommand {

	private static final String[] strings;

	public SellCommand(TokenEnchant instance, RootCommand parent) {
		super(instance, parent);
	}

	@Override
	protected String getParentCommandName() {
		return strings[16].toLowerCase();
	}

	@Override
	protected String getLabel() {
		return strings[15];
	}

	@Override
	public boolean onCommand(CommandSender commandSender, Command command, String string, String[] args) {
		if (!super.matchesCommand(command, args)) {
			return false;
		}
		return this.sell(commandSender, args);
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
		if (sender instanceof Player) {
			if (!sender.hasPermission(strings[7])) {
				return null;
			}
		} else {
			return null;
		}

		List<String> options = new ArrayList<String>();
		if (args.length == 1) {
			options = super.onTabComplete(sender, command, alias, args);
		} else if ((args.length > 1) && (super.matchesCommand(command, args))) {
			switch (args.length) {
			case 2: {
				options.add("");
				break;
			}
			}
		}
		Collections.sort(options);
		return options;
	}

	private double parseAmount(Player player, String arg) {
		double amount = 0.00;
		if (arg.equalsIgnoreCase(strings[9])) {
			amount = TokenHandler.getInstance().getBalance(player);
		} else {
			try {
				amount = Double.parseDouble(arg);
			} catch (Throwable e) {
				// input that is not a number leaves the amount at zero
			}
		}
		return amount;
	}

	private boolean sell(CommandSender commandSender, String[] argList) {
		if (!(commandSender instanceof Player)) {
			return false;
		}
		if (!commandSender.hasPermission(strings[14])) {
			return false;
		}

		if (argList.length < 2) {
			commandSender.sendMessage(plugin.getConf().getMessage(strings[4], strings[10]));
			return true;
		}

		Player player = (Player) commandSender;

		// with the flag set no chat feedback is sent
		boolean silent = this.isSilent(argList);
		double requested = this.parseAmount(player, argList[1]);
		if (requested < 0.0) {
			requested *= -1.0;
		}
		double available = TokenHandler.getInstance().getBalance(player);

		if (TokenEnchant.debug()) {
			TokenEnchant.LOGGER.info(strings[1] + available);
		}

		if (available < requested) {
			requested = available;
		}

		if (!(requested < 0.0) && !(requested < plugin.getConf().getPrice())) {
			int maxSellable = (int) (requested / plugin.getConf().getPrice());
			int itemsToGive = maxSellable;
			int leftover = 0;

			// with this argument the items that do not fit are dropped at the player's location
			boolean dropExtra = (argList.length > 2)
					&& (argList[2].equalsIgnoreCase(strings[17]));

			int space = this.countFreeSpace(player.getInventory());
			if ((maxSellable > space)) {

				leftover = maxSellable - space;
				itemsToGive = space;

				if (!dropExtra) {
					if ((leftover > 0)) {

						if (!silent) {
							String msg = plugin.getConf()
									.getMessageText(strings[13]);
							String format = plugin.getConf().formatMessage(msg, (maxSellable - space) * plugin.getConf().getPrice());
							PluginConfig.sendMessage(player, strings[5],
									format);
						}
					}
				}
			}

			ItemStack issued = new ItemStack(plugin.getConf().getTokenItem());
			issued.setAmount(itemsToGive);
			player.getInventory().addItem(new ItemStack[] { issued });

			if ((leftover > 0)) {
				if ((dropExtra)) {

					int m = plugin.getConf().getTokenItem().getMaxStackSize();
					int numStacks = leftover / m;
					int filler = leftover % m;

					for (int i = 0; i < numStacks; ++i) {

						ItemStack placed = new ItemStack(plugin
								.getConf().getTokenItem());
						placed.setAmount(m);
						player.getWorld().dropItemNaturally(
								player.getLocation(), placed);
					}
					if ((filler > 0)) {

						ItemStack placed1 = new ItemStack(plugin
								.getConf().getTokenItem());
						placed1.setAmount(filler);
						player.getWorld().dropItemNaturally(
								player.getLocation(), placed1);
					}
				}
			}

			int toSell = itemsToGive;
			if ((dropExtra)) {
				if (leftover > 0) {
					toSell = maxSellable;
				}
			}
			int quantity = toSell * plugin.getConf().getPrice();

			TokenHandler.getInstance().removeTokens(player, quantity);

			if (silent) {
				return true;
			}

			String processedMsg = plugin.getConf().getMessageText(
					strings[12]);
			String formatted = plugin.getConf().formatMessage(
					processedMsg, quantity);
			PluginConfig.sendMessage(commandSender, strings[2], formatted);
			return true;
		}

		if (!silent) {
			String processedMsg = plugin.getConf()
					.getMessageText(strings[0])
					.replace(strings[3],
							"" + plugin.getConf().getPrice());
			PluginConfig.sendMessage(player, strings[8], processedMsg);
		}
		return true;
	}

	private int countFreeSpace(Inventory inv) {
		int freeSlots = 0;
		int freeSpaceInSlots = 0;
		ItemStack[] inventoryContents;

		// older servers have no getStorageContents
		try {
			inventoryContents = inv.getStorageContents();
		} catch (NoSuchMethodError e) {
			inventoryContents = inv.getContents();
		}

		for (ItemStack slot : inventoryContents) {
			if (slot == null || slot.getType() == Material.AIR) {
				++freeSlots;
			}
		}

		if (TokenEnchant.debug()) {
			TokenEnchant.LOGGER.info(strings[6] + freeSlots);
		}

		HashMap slots = inv.all(plugin.getConf().getTokenItem().getType());
		int maxStackSize = plugin.getConf().getTokenItem().getMaxStackSize();
		Iterator stacksPerSlot = slots.keySet().iterator();

		while (true) {
			if (stacksPerSlot.hasNext()) {
				Integer slotIndex = (Integer) stacksPerSlot.next();
				ItemStack item = inv.getItem(slotIndex);

				if (!plugin.getConf().isSellable(item)) {
					continue;
				}

				freeSpaceInSlots += (maxStackSize - item.getAmount());
				continue;
			}

			if (TokenEnchant.debug()) {
				TokenEnchant.LOGGER.info(strings[11]
						+ freeSpaceInSlots);
			}

			return freeSpaceInSlots + freeSlots * maxStackSize;
		}
	}

	static {
		String[] decoded = new String[18];
		java.util.Arrays.fill(decoded, "");
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u000f';
		int pos = -1;
		int key = 93;
		boolean secondTable = false;
		while (dataLength > 0) {
			pos++;
			String chunk = data.substring(pos, pos + chunkLength);
			char[] chars = chunk.toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 73;
					break;
				case 1:
					mask = 61;
					break;
				case 2:
					mask = 91;
					break;
				case 3:
					mask = 37;
					break;
				case 4:
					mask = 64;
					break;
				case 5:
					mask = 38;
					break;
				default:
					mask = 23;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < dataLength) {
				// each following chunk is prefixed with its length
				chunkLength = data.charAt(pos);
				continue;
			}
			if (secondTable) {
				break;
			}
			data = "";
			dataLength = "".length();
			chunkLength = '\f';
			pos = -1;
			key = 110;
			secondTable = true;
		}
		strings = decoded;
	}
}
