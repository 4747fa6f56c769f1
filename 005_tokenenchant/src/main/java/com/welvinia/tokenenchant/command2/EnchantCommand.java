/*
 * Handles three command branches, chosen by comparing the command name case-insensitively with
 * entries of a string table decoded once when the class loads. The first branch checks the
 * permission and the sender, resolves the first argument through EnchantAliases and runs a
 * CommandTask2 on the current thread. The second reloads the plugin config and then the aliases.
 * The third joins every argument after the first into an announcement and broadcasts it or sends
 * it to the named player. Returning false, which happens only when no branch matches, lets Bukkit
 * show the command's usage.
 */
package com.welvinia.tokenenchant.command2;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.util.message.MessageSender;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class EnchantCommand implements CommandExecutor {
	/**
	 * Both the plugin and the aliases are handed on to each CommandTask2, and the aliases are also
	 * reloaded by the second branch.
	 */
	private TokenEnchant plugin;
	private EnchantAliases aliases;

	public EnchantCommand(TokenEnchant plugin, EnchantAliases aliases) {
		this.plugin = plugin;
		this.aliases = aliases;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (command.getName().equalsIgnoreCase(strings[12])) {

			// Without the permission, only the denial message is sent
			if (!sender.hasPermission(strings[8])) {
				MessageSender.INSTANCE.send(sender, strings[19], Config.MESSAGE_SETTINGS);
				return true;
			}

			StringBuilder fullCommand = new StringBuilder();

			// Only the server's console sender object is stopped here; other senders that are not
			// players get past this check.
			if (sender.equals(Bukkit.getConsoleSender())) {
				// The console cannot run this command
				MessageSender.INSTANCE.send(sender, strings[9], Config.MESSAGE_SETTINGS);
				return true;
			}

			if (args.length == 0) {
				MessageSender.INSTANCE.send(sender, strings[3], Config.MESSAGE_SETTINGS);
				return true;
			}

			// Glue together all of the words so that arguments with spaces work properly
			for (int i = 0; i < args.length; i++) {
				fullCommand.append(args[i]);

				// No separator after the last element
				if (i != args.length - 1) {
					fullCommand.append(" ");
				}
			}

			// Joining and splitting on single spaces gives back the same words, except that
			// String.split drops trailing empty strings.
			String[] argString = fullCommand.toString().split(" ");

			// Alias is always the FIRST word in the arguments
			String secondArg = argString[0];

			if (secondArg.startsWith("")) {
				secondArg = secondArg.replaceFirst("", "");
			}

			if (secondArg.startsWith("")) {
				MessageSender.INSTANCE.send(sender, strings[17], Config.MESSAGE_SETTINGS);
				return true;
			}

			String resolved = aliases.resolve(secondArg);

			if (resolved == null) {
				MessageSender.INSTANCE.send(sender, strings[7] + secondArg + strings[16], Config.MESSAGE_SETTINGS);
				return true;
			}

			// Only the first word is replaced, so {"x","5"} with x resolving to y becomes
			// {"y","5"}.
			argString[0] = resolved;

			(new CommandTask2(argString, plugin, aliases, Bukkit.getPlayer(sender.getName()))).run();
			return true;


		} else if (command.getName().equalsIgnoreCase(strings[10])) {

			if (sender.hasPermission(strings[11])) {
				plugin.reloadConfig();

				aliases.reload();

				// This reply uses plain sendMessage, so Config.MESSAGE_SETTINGS is not applied to
				// it.
				sender.sendMessage(strings[18]);
			} else {
				MessageSender.INSTANCE.send(sender, strings[13], Config.MESSAGE_SETTINGS);
			}

			return true;

		} else if (command.getName().equalsIgnoreCase(strings[0]) ||
				command.getName().equalsIgnoreCase(strings[2])) {

			// Without the permission, the command returns and sends nothing at all.
			if (!sender.hasPermission(strings[4])) {
				return true;
			}

			if (args.length == 0) {
				// Both argument-count warnings go only to the server log, never to the sender.
				plugin.getLogger().warning(strings[1]);

				return true;
			}

			if (args.length == 1) {
				plugin.getLogger().warning(strings[15]);

				return true;
			}

			StringBuilder announcement = new StringBuilder();
			// args[0] is the target and is skipped, so {"Steve","hello","world"} gives "hello
			// world".
			for (int i = 1; i <args.length; i++) {
				announcement.append(args[i]);
				if (i < args.length - 1) {
					announcement.append(" ");
				}
			}
			// Both replacements are regular expressions taken from the table.
			String finalAnnouncement = announcement.toString()
					.replaceAll(strings[6],strings[5]);
			finalAnnouncement = finalAnnouncement.replaceAll("", "");
			finalAnnouncement = finalAnnouncement.replaceAll(strings[14], "");

			String possiblePlayer = args[0];
			if (possiblePlayer.equalsIgnoreCase("")) {
				Bukkit.broadcastMessage(finalAnnouncement);
				return true;
			}

            CommandSender target = Bukkit.getPlayer(possiblePlayer);

			// If no online player has that name, the announcement goes back to the sender.
			MessageSender.INSTANCE.send(target != null ? target : sender, finalAnnouncement, Config.MESSAGE_SETTINGS);
			return true;
		}
		return false;
	}

	/**
	 * Holds 20 entries, filled once by the static initializer below.
	 */
	private static final String[] strings;

	static {
		// Decodes the length-prefixed, XOR-masked string table in two passes
		String[] tmpStrings = new String[20];
		int tmpStringsIndex = 0;
		String encStrings = "";
		int sLen = encStrings.length();
		// f is the length of the current chunk, and k sits one position before it.
		int f = 13;
		int k = -1;
		int key = 81;
		boolean secondPass = false;
		while (true) {
			// The ++k steps past the length character that precedes each chunk after the first.
			char[] chars = encStrings.substring(++k, k + f).toCharArray();

			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 50;
						break;
					case 1:
						mask = 24;
						break;
					case 2:
						mask = 59;
						break;
					case 3:
						mask = 47;
						break;
					case 4:
						mask = 72;
						break;
					case 5:
						mask = 2;
						break;
					default:
						mask = 51;
						break;
				}
				// Every character is XORed with key^mask, and the mask cycles through seven values
				// by its position within the chunk.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);

			tmpStrings[tmpStringsIndex++] = new String(chars).intern();

			// Each following chunk length is stored right after the previous chunk
			if ((k += f) < sLen) {
				f = encStrings.charAt(k);
				continue;
			}

			if (secondPass) {
				break;
			}

			// Switch to the second block
			secondPass = true;
			encStrings = "";
			sLen = encStrings.length();
			// The second block starts again with its own first chunk length and key, filling the
			// table after the first block's entries.
			f = 21;
			k = -1;
			key = 66;
		}
		strings = tmpStrings;
	}

}
