/*
 * Handles a pay subcommand that moves a parsed token amount from the sending player to a named
 * player, and offers tab completion for its arguments. onCommand checks that the subcommand
 * matches, then hands off to payTokens. payTokens checks the sender, amount, target and balance in
 * turn, credits the target through TokenHandler, debits the sender through the plugin, and sends
 * messages unless silent. Command names, permissions, message keys and placeholders all come from
 * strings10, filled once by the static initializer.
 */
package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.TokenEnchant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.addon.cache.TokenHandler;

/**
 * Command that transfers tokens from the sender to another player.
 */
class PayCommand extends BaseCommand {

	public PayCommand(final TokenEnchant plugin, final RootCommand parent) {
		super(plugin, parent);
	}

	@Override
	protected String getParentCommandName() {
		return strings10[15].toLowerCase();
	}

	@Override
	protected String getLabel() {
		return strings10[11];
	}

	@Override
	public boolean onCommand(
			final CommandSender sender,
			final Command cmd,
			final String label,
			final String[] args) {
		if (!matchesCommand(cmd, args)) {
			return false;
		}

		return payTokens(sender, args);
	}

	@Override
	public List<String> onTabComplete(
			final CommandSender sender,
			final Command cmd,
			final String label,
			final String[] args) {
		// Players need the permission named by strings10[7], while either console type passes
		// without a check; any other sender gets null instead of a list.
		if (sender instanceof Player && sender.hasPermission(strings10[7])
				|| sender instanceof ConsoleCommandSender || sender instanceof RemoteConsoleCommandSender) { // NOPMD
			List<String> l = new ArrayList<>();
			if (args.length == 1) {
				l = super.onTabComplete(sender, cmd, label, args);
			} else if (args.length > 1 && matchesCommand(cmd, args)) {
				// For a second argument such as "Al", the names beginning with "Al" are copied
				// into l.
				if (args.length == 2) {
					final String s = args[1];
					StringUtil.copyPartialMatches(s, PluginConfig.getPlayerNames(), l);
				} else if (args.length == 3) { // complete the amount with an empty entry
					l.add("");
				}
			}
			Collections.sort(l);
			return l;
		}
		return null;
	}

	private boolean payTokens(final CommandSender sender, final String[] args) { // NOPMD complexity
		// Returning false for an unpermitted player or another sender type reports the command as
		// not handled.
		if ((sender instanceof Player && sender.hasPermission(strings10[19]))
				|| sender instanceof ConsoleCommandSender || sender instanceof RemoteConsoleCommandSender) { // NOPMD
			if (args.length < 3) {
				sender.sendMessage(plugin.getConf().getMessage(strings10[16], strings10[18]));
				return true;
			}

			// A negative amount is made positive, so "-5" pays 5. An unparsable value such as
			// "abc" stays 0, and "NaN" parses but fails the later greater-than test, so both end
			// the command with no message.
			double amount = 0L;
			try {
				amount = Double.parseDouble(args[2]);
				if (amount < 0) {
					amount = amount * -1.0;
				}
			} catch (final Exception e) { // NOPMD
				// an unparsable amount counts as zero
			}
			final boolean silent = isSilent(args);
			if (!(amount > 0)) {
				return true;
			}

			// make sure the target player exists
			final OfflinePlayer pt = Bukkit.getOfflinePlayer(args[1]);
			if (pt == null || !pt.hasPlayedBefore()) {
				if (!silent) {
					final String msg = plugin.getConf().getMessage(strings10[14]).replace(strings10[8], args[1]);
					PluginConfig.send(sender, strings10[5], msg);
				}
				return true;
			}

			// get self
			OfflinePlayer ps = null;
			// Only a player sender has a source account, so console payments credit the target
			// without taking tokens from anyone.
			if (sender instanceof Player) {
				ps = Bukkit.getOfflinePlayer(((Player) sender).getUniqueId());
			}

			// sanity check for source player balance
			if (ps != null) {
				final double balt = plugin.getTokens(ps);

				// can paying ?
				if (amount > balt) {
					if (!silent) {
						final String msg = plugin.getConf()
										.getMessage(strings10[2])
										.replace(strings10[10], "" + amount);
						PluginConfig.send(sender, strings10[12], msg);
					}
					return true;
				}
			}

			// The target is credited before the sender is debited, so a credit that leaves the
			// target's balance unchanged never costs the sender anything.
			final double tb = TokenHandler.getInstance().getBalance(pt);
			final double bal = TokenHandler.getInstance().addTokens(pt, amount);

			// the payment only counts when the target's balance grew
			if (!(bal > tb)) {
				return true;
			}
			if (ps != null) {
				plugin.removeTokens(ps, amount);
			}
			if (silent) {
				return true;
			}

			// message to the paying sender
			final String paid = plugin.getConf().getMessage(strings10[0]);
			if (paid != null && !paid.isEmpty()) {
				// The recipient's name fills two different placeholders, and formatMessage then
				// inserts the amount.
				final String msg = paid.replace(strings10[13], pt.getName()).replace(strings10[1], pt.getName());
				final String sp = plugin.getConf().formatMessage(msg, amount);
				PluginConfig.send(sender, strings10[9], sp);
			}

			if (!pt.isOnline()) {
				return true;
			}

			final String msg = plugin.getConf().getMessage(strings10[4]);
			final String sp = plugin.getConf().formatMessage(msg, amount);
			// A non-player payer is shown under the fixed text strings10[17], and an empty result
			// sends nothing.
			final String sp2 = sp.replace(strings10[3], sender instanceof Player ? ((Player) sender).getDisplayName() : strings10[17]);
			if (sp2.isEmpty()) {
				return true;
			}
			// message to the player who got paid
			PluginConfig.send(pt.getPlayer(), strings10[6], sp2);

			// paid
			return true;
		} else {
			return false;
		}
	}

    /**
     * Holds 20 slots of text, each read by its fixed index in this class, and is assigned once
     * when the class loads.
     */
    private static final String[] strings10;

    static {
      String[] decoded = new String[20];
      java.util.Arrays.fill(decoded, "");
      int index = 0;
      String data = "";
      int limit = data.length();
      int segmentLength = '\n';
      int offset = -1;
      boolean secondPass = false;
      // The data string is walked in segments, and after each segment the next character of data
      // gives the length of the following one. When the first block runs out, the second block is
      // loaded once, and the loop ends after that block.
      while (limit > 0) {
        offset++;
        String segment = data.substring(offset, offset + segmentLength);
        char[] chars = segment.toCharArray();
        int k = 0;
        do {
          char original = chars[k];
          int key;
          // Each character is XORed with 66 combined with one of seven keys, chosen by its
          // position modulo 7.
          switch (k % 7) {
            case 0:
              key = 41;
              break;

            case 1:
              key = 25;
              break;

            case 2:
              key = 12;
              break;

            case 3:
              key = 108;
              break;

            case 4:
              key = 54;
              break;

            case 5:
              key = 100;
              break;

            default:
              key = 81;
              break;
          }
          chars[k] = (char) (original ^ (66 ^ key));
          k++;
        } while (k < chars.length);

        decoded[index++] = new String(chars).intern();
        if ((offset += segmentLength) < limit) {
          segmentLength = data.charAt(offset);
          continue;
        }
        if (secondPass) {
          break;
        }
        // continue with the second encoded block
        data = "";
        limit = data.length();
        segmentLength = '?';
        offset = -1;
        secondPass = true;
      }
      strings10 = decoded;
    }
}
