/*
 * Implements an admin subcommand that reloads the plugin configuration for a permitted sender once
 * the command matches. Its label, parent name and permission node all come from the messages table
 * built at class load.
 */
package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.TokenEnchant;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

class AdminCommand extends BaseCommand {

	/**
	 * Filled once at class load: index 0 is the label, 1 the permission node and 2 the parent
	 * command name.
	 */
	private static final String[]  messages;


	// Decodes the string table: length-prefixed chunks, each char XOR-ed with a rolling mask
	static {
		final Object[] dataItems = new String[3];
		java.util.Arrays.fill(dataItems, "");
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int keyLength = 4;
		
		// Starts at -1 because each pass first steps past a length char. The first chunk has no
		// such char and uses the fixed length 4, while each later chunk takes its length from the
		// char code just before it.
		int index = -1;
		dataProcessing:
		while (dataLength > 0) {
			index += 1;
			String key = data.substring(index, index + keyLength);
			char[] keyChars = key.toCharArray();
			int j = 0;
			do {
				int mask;
				switch (j % 7) {
					case 0:
						mask = 63;
						break;
					case 1:
						mask = 37;
						break;
					case 2:
						mask = 100;
						break;
					case 3:
						mask = 77;
						break;
					case 4:
						mask = 72;
						break;
					case 5:
						mask = 31;
						break;
					default:
						mask = 107;
						break;
				}
				// Each char is XOR-ed with 89 combined with the mask for slot j % 7, so the mask
				// cycle repeats every seven chars.
				keyChars[j] = (char) (keyChars[j] ^ (89 ^ mask));
				j++;
			} while (j < keyChars.length);
			String decryptedData = new String(keyChars).intern();
			dataItems[count++] = decryptedData;
			if ((index += keyLength) < dataLength) {
				keyLength = data.charAt(index);
				continue dataProcessing;
			}
			break;
			
		}
		// The array was created as a String[], so this cast succeeds.
		messages = (String[]) dataItems;
	}
	
	public AdminCommand(TokenEnchant plugin, RootCommand parent) {
		super(plugin, parent);
	}

	@Override
	protected String getParentCommandName() {
		return messages[2].toLowerCase();
	}

	@Override
	protected String getLabel() {
		return messages[0];
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String lbl, String[] args) {
		if (!matchesCommand(cmd, args)) {
			return false;
		}
		return runIfPermitted(sender);
	}

	/**
	 * Handles this command, if the sender has permission
	 * 
	 * @param sender
	 *            The command sender
	 * 
	 * @return {@code true} if the command executed successfully, {@code false}
	 *         otherwise
	 */
	private boolean runIfPermitted(CommandSender sender) {
		// Console senders and op players pass without the node; any other sender needs the
		// permission in messages[1].
		boolean permitted = (sender instanceof Player && sender.isOp())
				|| sender.hasPermission(messages[1])
				|| sender instanceof ConsoleCommandSender;

		if (permitted) {
			plugin.getConf().reload(sender);
			return true;
		} else {
			return false;
		}
	}

}
