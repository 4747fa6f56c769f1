/*
 * Toggles the plugin-wide custom enchant display flag as a subcommand of the root command.
 * onCommand acts only while RootCommand reports passive and the command matches, then hands off to
 * toggleDisplay, which checks state, sender kind and permission, flips the flag and sends a
 * configured message. All permission names, config keys and labels come from the LABELS table,
 * which the static initializer fills before any instance is used.
 */
package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.util.text.message.MessageSender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Player;

class DisplayCommand extends BaseCommand {

	/**
	 * Seven slots: 0 and 6 are permission names, 1 the subcommand label, 2 the message
	 * placeholder, 3 and 5 a config key and its default, 4 the parent command name.
	 */
	private final static String LABELS[];

	static {
		String[] labels = new String[7];
		// Pre-filling means any slot left unwritten holds a non-null string rather than null.
		java.util.Arrays.fill(labels, "");
		// the labels are stored XOR-encoded in blocks of length-prefixed parts
		int count = decodeBlock("", (char) 26, 1, labels, 0);
		decodeBlock("", '7', 88, labels, count);
		LABELS = labels;
	}

	/**
	 * Parts lie back to back, each after a one-char length; the first length is passed in. With
	 * firstLength 3, chars 0 to 2 form part one, char 3 holds the next length, and part two starts
	 * at char 4.
	 */
	private static int decodeBlock(String data, char firstLength, int salt, String[] out, int index) {
		int length = data.length();
		int partLength = firstLength;
		int pos = -1;
		while (length > 0) {
			pos++;
			out[index++] = decode(data.substring(pos, pos + partLength), salt);
			pos += partLength;
			if (pos >= length) return index;
			partLength = data.charAt(pos);
		}
		return index;
	}

	/**
	 * Each char is XORed with salt combined with a key that repeats every seven positions, so
	 * applying the same salt again restores the text.
	 */
	private static String decode(String part, int salt) {
		char[] chars = part.toCharArray();
		int j = 0;
		do {
			int key;
			switch (j % 7) {
				case 0:
					key = 25;
					break;
				case 1:
					key = 48;
					break;
				case 2:
					key = 85;
					break;
				case 3:
					key = 111;
					break;
				case 4:
					key = 23;
					break;
				case 5:
					key = 111;
					break;
				default:
					key = 36;
					break;
			}
			chars[j] = (char) (chars[j] ^ (salt ^ key));
			j++;
		} while (j < chars.length);
		return new String(chars).intern();
	}

	public DisplayCommand(TokenEnchant pl, RootCommand base) {
		super(pl, base);
	}

	@Override
	protected String getParentCommandName() {
		return LABELS[4].toLowerCase();
	}

	@Override
	protected String getLabel() {
		return LABELS[1];
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		boolean passive = RootCommand.isPassive();
		boolean matches = matchesCommand(command, args);
		// Outside passive mode a match is reported as handled, but nothing toggles.
		if (!passive) return matches;
		if (!matches) return false;
		return toggleDisplay(sender, args);
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
		boolean passive = RootCommand.isPassive();
		if (!passive) {
			// A null return lets Bukkit fall back to its default completion; players instead get
			// an empty list.
			if (!(sender instanceof Player)) return null;
			return new ArrayList<>();
		}
		if (sender instanceof Player && sender.hasPermission(LABELS[0])
				|| sender instanceof ConsoleCommandSender
				|| sender instanceof RemoteConsoleCommandSender) {
			List<String> completions = new ArrayList<>();
			// Only the first argument gets suggestions; deeper arguments get an empty list.
			if (args.length == 1) {
				completions = super.onTabComplete(sender, command, label, args);
			}

			Collections.sort(completions);
			return completions;
		}
		return null;
	}


	private boolean toggleDisplay(CommandSender sender, String[] args) {
		// While the root command is active nothing toggles, and only players get true.
		if (RootCommand.isActive()) return sender instanceof Player;
		if ((sender instanceof Player && sender.hasPermission(LABELS[6])) ||
				(sender instanceof ConsoleCommandSender) ||
				(sender instanceof RemoteConsoleCommandSender)) {
			boolean n;
			if ((args.length > 0) && args[0].equalsIgnoreCase(getLabel())) {
				// The flag is static on TokenEnchant, so the change applies to everyone.
				n = !TokenEnchant.customEnchantDisplay();
				TokenEnchant.setCustomEnchantDisplay(n);

				PluginConfig conf = plugin.getConf();
				String msg = conf.getString(LABELS[3], LABELS[5]);
				// An empty or missing message skips the reply, yet the toggle still counts as
				// success.
				if (msg == null || msg.isEmpty()) return true;
				// The placeholder is replaced with the new value, true or false.
				MessageSender.send(sender, msg.replace(LABELS[2], "" + n), PluginConfig.messageStyle);
				return true;
			}
		}
		return false;
	}

}
