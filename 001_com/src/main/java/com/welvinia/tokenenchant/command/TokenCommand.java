package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.util.text.chat.ChatMessenger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class TokenCommand implements CommandExecutor {

	private TokenEnchant plugin;
	private EnchantConfig config;

	public TokenCommand(TokenEnchant plugin, EnchantConfig config) {
		this.plugin = plugin;
		this.config = config;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (command.getName().equalsIgnoreCase(messages[16])) {
			if (sender.hasPermission(messages[8])) {
				plugin.reloadConfig();
				config.reload();
				sender.sendMessage(messages[11]);
				return true;
			}
			ChatMessenger.send(sender, messages[4], Config.prefix);
			return true;
		} else if (command.getName().equalsIgnoreCase(messages[1]) || command.getName().equalsIgnoreCase(messages[2])) {
			if (!sender.hasPermission(messages[5])) {
				return true;
			}
			if (args.length == 0) {
				plugin.getLogger().warning(messages[12]);
				return true;
			}
			if (args.length == 1) {
				plugin.getLogger().warning(messages[14]);
				return true;
			}
			StringBuilder msg = new StringBuilder();
			for (int i = 1; i < args.length; i++) {
				msg.append(args[i]);
				if (i >= args.length - 1) {
					continue;
				}
				msg.append(" ");
			}
			String message = msg.toString();
			StringBuilder msg1 = new StringBuilder(message.replaceAll(messages[18], messages[19]));
			StringBuilder msg2 = new StringBuilder(msg1.toString().replaceAll("", ""));
			msg = new StringBuilder(msg2.toString().replaceAll(messages[7], ""));
			if (args[0].equalsIgnoreCase("")) {
				Bukkit.broadcastMessage(msg.toString());
				return true;
			}
			CommandSender target = Bukkit.getPlayer(args[0]);
			ChatMessenger.send(target != null ? target : sender, msg.toString(), Config.prefix);
			return true;
		} else if (command.getName().equalsIgnoreCase(messages[10])) {

			if (!sender.hasPermission(messages[3])) {
				ChatMessenger.send(sender, messages[17], Config.prefix);
				return true;
			}

			if (sender.equals(Bukkit.getConsoleSender())) {
				ChatMessenger.send(sender, messages[15], Config.prefix);
				return true;
			}

			if (args.length == 0) {
				ChatMessenger.send(sender, messages[6], Config.prefix);
				return true;
			}
			StringBuilder result = new StringBuilder();
			for (int index = 0; index < args.length; index++) {
				result.append(args[index]);
				if (index >= args.length - 1) {
					continue;
				}
				result.append(" ");
			}
			String[] split = result.toString().split(" ");
			String command1 = split[0];
			if ((command1.startsWith(""))) {
				command1 = command1.replaceFirst("", "");
			}
			if ((command1.startsWith(""))) {
				ChatMessenger.send(sender, messages[9], Config.prefix);
				return true;
			}

			String customCommand = config.resolveAlias(command1);
			if (customCommand == null) {
				ChatMessenger.send(sender, messages[13] + command1 + messages[0], Config.prefix);
				return true;
			}
			split[0] = customCommand;
			CommandScriptTask task = new CommandScriptTask(split, plugin, config, Bukkit.getPlayer(sender.getName()));
			task.run();
			return true;
		}
		return false;
	}

	private static final String[] messages;

	// Decodes the message table from its encoded chunks.
	static {
		String[] decoded = new String[20];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkLength = '\u000f';
		int position = -1;
		int key = 80;
		boolean lastBlock = false;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 4;
						break;
					case 1:
						mask = 114;
						break;
					case 2:
						mask = 11;
						break;
					case 3:
						mask = 78;
						break;
					case 4:
						mask = 35;
						break;
					case 5:
						mask = 3;
						break;
					default:
						mask = 73;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (lastBlock) {
				break;
			}
			encoded = "";
			encodedLength = encoded.length();
			chunkLength = '\u0002';
			position = -1;
			key = 31;
			lastBlock = true;
		}
		messages = decoded;
	}
}
