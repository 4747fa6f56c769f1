/*
 * Turns a token amount into an item and places it in a player's inventory, as a sub-command of the
 * root command named by getParentCommandName. onCommand runs writeCheque only after matchesCommand
 * accepts the input. writeCheque checks the sender, picks the receiver (a named player when a
 * third argument is given and the sender has the extra permission, otherwise the sender), parses
 * the amount and, for a player sender, caps it at their token balance and deducts it. It then
 * builds the item through the plugin config and adds it to the receiver's inventory, handling
 * items that do not fit. Message keys, permission nodes and labels all come from the static
 * strings table.
 */
package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.addon.cache.TokenHandler;
import com.welvinia.tokenenchant.util.text.message.MessageSender;
import com.welvinia.tokenenchant.playerdata.PlayerLookup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.StringUtil;

class ChequeCommand extends BaseCommand {

	public ChequeCommand(final TokenEnchant plugin, final RootCommand parent) {
		super(plugin, parent);
	}

	@Override
	protected String getParentCommandName() {
		// RootCommand.loadSubCommands compares this name case-insensitively with its own command
		// name to decide whether this sub-command belongs to it.
		return strings[19].toLowerCase();
	}

	@Override
	protected String getLabel() {
		// RootCommand lower-cases this label and uses it as the key it matches the first argument
		// against.
		return strings[2];
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// When this returns false, RootCommand moves on to the enchant handlers and add-ons.
		return matchesCommand(command, args) && writeCheque(sender, args);
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
		// Players need a permission node and the console always passes; any other sender gets
		// null, which RootCommand skips.
		boolean hasPermission = sender instanceof Player ? sender.hasPermission(strings[7])
				: sender instanceof ConsoleCommandSender;
		if (!hasPermission)
			return null;
		List<String> tabSuggestions = new ArrayList<>();
		// With one argument the base class suggests the sub-command label itself.
		if (args.length == 1) {
			tabSuggestions = super.onTabComplete(sender, command, label, args);
		} else if (args.length > 1 && matchesCommand(command, args)) {
			switch (args.length) {
			case 2:
				tabSuggestions.add("");
				break;
			case 3:
				// copyPartialMatches keeps only the configured options that start with args[1],
				// ignoring case.
				StringUtil.copyPartialMatches(args[1], PluginConfig.getTabOptions(), tabSuggestions);
				break;
			default:
				break;
			}
		}

		Collections.sort(tabSuggestions);

		return tabSuggestions;
	}

	/**
	 * Returns false only when the sender lacks permission or is neither a player nor the console;
	 * every other outcome, including error messages, returns true.
	 */
	private boolean writeCheque(CommandSender sender, String[] args) {
		if (sender instanceof Player) {
			if (!sender.hasPermission(strings[3])) {
				return false;
			}
		} else if (!(sender instanceof ConsoleCommandSender)) {
			return false;
		}

		// A null writer marks the console: no balance is deducted and the item is created without
		// a writer.
		final OfflinePlayer writer = sender instanceof Player ? Bukkit.getOfflinePlayer(sender.getName()) : null;

		// the console has to name a target player
		if (args.length < 2 || (writer == null && args.length < 3)) {
			// Usage message when the amount is missing, or when the console gives no receiver.
			sender.sendMessage(plugin.getConf().getMessageText(strings[15], strings[9]));
			return true;
		}

		final boolean silent = isSilent(args);

		OfflinePlayer give;
		Player gp;

		if (args.length > 2 && sender.hasPermission(strings[14])) {
			give = Bukkit.getOfflinePlayer(args[2]);

			// get the player from the offline player
			gp = give.isOnline() ? give.getPlayer() : PlayerLookup.getPlayer(give.getName());

			// The receiver could not be found or loaded; the message is skipped when silent or
			// when the configured text is null or empty.
			if (gp == null) {
				if (silent) {
					return true;
				}

				String msg = plugin.getConf().getString(strings[12]);

				if (msg == null || msg.isEmpty()) {
					return true;
				}

				MessageSender.send(sender, msg.replace(strings[20], args[2]),
						PluginConfig.prefix);

				return true;
			}
		} else {
			give = (OfflinePlayer) sender;
			gp = (Player) sender;
		}

		// parse the values
		double value = new BigDecimal(args[1].replace("", ""))
				.doubleValue();
		// A negative amount is flipped, so "-50" writes a cheque for 50; a non-numeric amount has
		// already made BigDecimal throw.
		if (value < 0) {
			value *= -1;
		}
		// a player sender pays with their own token balance
		if (writer != null) {
			TokenHandler handler = TokenHandler.getInstance();
			double tokens =
					handler.getBalance((Player) sender);
			if (TokenEnchant.debug()) {
				TokenEnchant.LOGGER.info(strings[16] + tokens);
			}
			// The amount is capped at the balance: with 30 tokens, asking for 50 writes a cheque
			// for 30.
			if (tokens < value) {
				value = tokens;
			}

			if (value <= 0) {
				if (silent) {
					return true;
				}

				String msg = plugin.getConf().getString(strings[11])
						.replace(strings[0], "" + args[1]);

				PluginConfig.sendMessage(sender, strings[1], msg);
				return true;
			}

			// Tokens are removed before the item is created and handed over.
			handler.removeTokens((Player) sender, value);
		}

		// the flag comes last, after the receiver's name when one is given
		final boolean autoAdd = args.length > 2 && args[args.length - 1].equalsIgnoreCase(strings[10]);

		ItemStack i = plugin.getConf().createTokenItem(writer, value);

		// addItem returns the stacks that did not fit, keyed by argument index; the map is empty
		// when everything fit.
		Map<Integer, ItemStack> remain = gp.getInventory().addItem(i);

		if (give.isOnline()) {
			// For an online receiver, leftovers are dropped at their feet only when the trailing
			// flag is given.
			if (remain.size() > 0 && autoAdd) {
				for (ItemStack r : remain.values()) {
					gp.getWorld().dropItemNaturally(gp.getLocation(), r);
				}
			}

			// The receiver is notified only when not silent and not the writer; the writer's name,
			// or a fixed text for the console, fills the placeholder.
			if (give != writer && !silent) {
				String c = strings[6];
				String p = strings[8];

				String msg = plugin.getConf().getMessage(c, p);
				msg = plugin.getConf().replaceAmount(msg, value);

				PluginConfig.sendMessage(gp, strings[21],
						msg.replace(strings[18],
								writer != null ? writer.getName() :
								strings[17]));
			}

		} else {
			// An offline receiver's inventory was loaded through PlayerLookup, so it is saved to
			// keep the added item.
			PlayerLookup.savePlayerData(gp);

			// items that did not fit go back to the sender
			if (remain.size() > 0 && writer != null) {
				final ItemStack[] array = remain.values().toArray(emptyStacks);

				Map<Integer, ItemStack> remains = writer.getPlayer().getInventory().addItem(array);

				for (ItemStack item : remains.values()) {
					writer.getPlayer().getWorld().dropItemNaturally(writer.getPlayer().getLocation(), item);
				}
			}
		}

		if (!silent) {
			String c = strings[4];
			String p = strings[13];

			String msg = plugin.getConf().getMessage(c, p);
			msg = plugin.getConf().replaceAmount(msg, value);

			PluginConfig.sendMessage(sender, strings[5], msg);
		}

		return true;
	}

	/**
	 * A zero-length array used only as the type template for toArray.
	 */
	private ItemStack[] emptyStacks = new ItemStack[
			0];

	private static final String[] strings;

	// decodes the packed string table
	static {
		// Every slot starts as an empty string, so no index reads null.
		String[] decoded = new String[22];
		java.util.Arrays.fill(decoded, "");
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\b';
		int pos = -1;
		int key = 94;
		boolean secondPart = false;
		while (dataLength > 0) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 52;
					break;
				case 1:
					mask = 3;
					break;
				case 2:
					mask = 12;
					break;
				case 3:
					mask = 40;
					break;
				case 4:
					mask = 89;
					break;
				case 5:
					mask = 39;
					break;
				default:
					mask = 65;
					break;
				}
				// Each char is XORed with the block key and a mask that cycles through seven
				// values by position within the chunk.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			// The char right after a chunk gives the next chunk's length. When the first block
			// runs out, the second block is decoded with its own key.
			if ((pos += chunkLength) < dataLength) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			secondPart = true;
			data = "";
			dataLength = "".length();
			chunkLength = '\b';
			pos = -1;
			key = 20;
		}
		strings = decoded;
	}
}
