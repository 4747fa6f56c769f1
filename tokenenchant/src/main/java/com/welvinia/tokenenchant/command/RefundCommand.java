/*
 * Implements a sub-command that removes enchant levels from the item a player holds, with tab
 * completion for it. RootCommand builds it reflectively through the (TokenEnchant, RootCommand)
 * constructor and keeps it when getParentCommandName matches the root's name. onCommand passes
 * matching input to refund. refund checks the sender, parses up to three arguments after the label
 * into a target player, an enchant name and an amount, and asks ItemEnchanter to refund when the
 * configured handler allows it. Otherwise the target gets a configured message.
 */
package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.listener.ItemEnchanter;
import com.welvinia.tokenenchant.playerdata.PlayerItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.StringUtil;

class RefundCommand extends BaseCommand {
	/**
	 * Text table filled by the static block below and read by fixed index for permissions, message
	 * keys and command names, so the order of the encoded chunks must stay the same.
	 */
	final static private String[] strings11;

	// Decodes the string table: two encoded blocks, each a run of chunks where the
	// char after a chunk gives the next chunk's length; every char is XORed with a
	// block key and a 7-entry mask.
	static {
		String[] decoded = new String[11];
		java.util.Arrays.fill(decoded, "");
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 16;
		int pos = -1;
		int key = 33;
		boolean lastBlock = false;
		while (dataLength > 0) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			int j = 0;
			do {
				int mask;
				switch (j % 7) {
				case 0: mask = 27; break;
				case 1: mask = 102; break;
				case 2: mask = 58; break;
				case 3: mask = 70; break;
				case 4: mask = 76; break;
				case 5: mask = 61; break;
				default: mask = 45; break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
				j++;
			} while (j < chars.length);
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < dataLength) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (lastBlock)
				break;
			data = "";
			dataLength = data.length();
			chunkLength = 131;
			pos = -1;
			key = 47;
			lastBlock = true;
		}
		strings11 = decoded;
	}

	public RefundCommand(TokenEnchant pl, RootCommand parent) {
		super(pl, parent);
	}

	@Override protected String getParentCommandName() {
		return strings11[7].toLowerCase();
	} @Override protected String getLabel() {
		return strings11[3];
	} @Override
	public boolean onCommand(CommandSender sender, Command command, String commandLabel, String[] args) {
		// Input this command does not match counts as handled, but refund may return false, and
		// RootCommand.onCommand then goes on to the enchant handlers and add-ons.
		return this.matchesCommand(command, args) ? this.refund(sender, args) : true;
	} @Override
	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
		List<String> results = new ArrayList<>();

		// Players need the completion permission and consoles always pass. Any other sender gets
		// null, which RootCommand skips when merging first-argument completions.
		if ((sender instanceof Player) && sender.hasPermission(strings11[5])) {
			// Normally case
		} else if ((sender instanceof ConsoleCommandSender)
				|| (sender instanceof RemoteConsoleCommandSender)) {
		} else
			return null;

		// A single argument is the label itself, so completion is left to BaseCommand.
		if (args.length == 1)
			results = super.onTabComplete(sender, command, alias, args);
		else if (args.length > 1 && this.matchesCommand(command, args)) {
			switch (args.length) {
			case 2: {
				String name = args[1];

				// The second argument completes enchant names found on the sender's held item, so
				// a console, which holds nothing, gets an empty list.
				ItemStack item = sender instanceof Player ? PlayerItems.getHeldItem((Player) sender) : null;
				List<String> enchs = new ArrayList<String>();
				// only player enchants.
				if (item != null)
					for (Map.Entry<CEHandler, Integer> ent : plugin.getConf().getEnchantMap(item, false).entrySet())
						enchs.add(ent.getKey().getName());

				StringUtil.copyPartialMatches(name, enchs, results);

				break;
			}
			case 3: // no levels
				results.add("");
				break;
			default:
				break;
			}

		}
		Collections.sort(results);

		return results;
	}

	private boolean refund(CommandSender sender, String[] args) {
		// Players need the refund permission and consoles always pass. A false return leaves the
		// input to the handlers RootCommand tries next.
		if (!( ((sender instanceof Player) && sender.hasPermission(strings11[10])) || (sender instanceof ConsoleCommandSender)
				|| (sender instanceof RemoteConsoleCommandSender) )) {
			return false;
		}
		// With only the label given, a configured message is sent and nothing is refunded.
		if (args.length < 2) {
			sender.sendMessage(plugin.getConf().getFormattedMessage(strings11[1], strings11[9]));
			return true;
		}
		// The sender is the default target. A console's target stays null unless it names a
		// player, and a null target ends the command silently below.
		Player target = (sender instanceof Player) ?  (Player) sender : null;
		String enchantName = null;
		int amount = 1;

		// Forms: two args give the enchant with amount 1. Three give the enchant and amount, or a
		// player and enchant when the third is not a number. Four give player, enchant and amount.
		// With more than four, nothing is set and the command ends silently.
		switch (args.length) {
		default:
			break;
		case 2:
			enchantName = args[1];
			// amount = remains!
			break;
		case 3: {
			try { // Use case of myself
				// For [label] sharpness 3 the parse succeeds and args[1] is the enchant. For
				// [label] Steve sharpness it fails and the catch treats args[1] as a player.
				amount = Integer.parseInt(args[2]);
				enchantName = args[1];
			} catch (Throwable t) {
				// Bukkit.getPlayer returns null for a player who is not online. A sender with the
				// other-player permission then gets a null target, and the command ends without a
				// message.
				Player tmp = Bukkit.getPlayer(args[1]);
				// sender is the target or has permission to set other players value
				if ((target != null && target == tmp) || sender.hasPermission(strings11[8])) {
					target = tmp;
					enchantName = args[2];
				} else {
					// Does not have permission for this!
					sender.sendMessage(plugin.getConf().getFormattedMessage(strings11[3], strings11[2]));
					return true;
				}
			}
			break;
		}
		case 4: {
			Player tmp = Bukkit.getPlayer(args[1]);
			// sender is the target or has permission to set other players value
			if ((target != null && target == tmp) || sender.hasPermission(strings11[6])) {
				target = tmp;
				enchantName = args[2];
				try {
					amount = Integer.parseInt(args[3]);
				} catch (Throwable t) {
					// A bad amount in the four-argument form falls back to 1 instead of being
					// rejected.
					amount = 1;
				}
			} else {
				// Does not have permission for this!
				sender.sendMessage(plugin.getConf().getFormattedMessage(strings11[3], strings11[2]));
				return true;
			}
			break;
		}
		}

		// Negative amounts become positive, e.g. -3 becomes 3. Integer.MIN_VALUE negates to itself
		// and stays negative.
		if (amount < 0)
			amount *= -1;
		if (target == null || enchantName == null)
			return true;
		// The handler is looked up by the name exactly as typed.
		CEHandler handler = plugin.getConf().getHandler(enchantName);

		if (handler != null && handler.isRefundable()) {
			// Passes the typed name, not the handler's own name, together with the target whose
			// held item is affected.
			ItemEnchanter.getInstance().refundFromHand(target, enchantName, amount, true);
			return true;
		}
		
		
		// Reached when no handler has this name or it is not refundable. If the configured message
		// is absent or empty, the target is told nothing.
		String value = plugin.getConf().getMessage(strings11[4]);
		if (target == null || value == null || value.isEmpty())
			return true;
		PluginConfig.sendMessage(target, strings11[0], value);
		return true;
	}
}
