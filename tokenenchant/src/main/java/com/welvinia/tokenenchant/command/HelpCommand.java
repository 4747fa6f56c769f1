/*
 * Implements the help subcommand: once matched, it prints help lines from a config section, each
 * filtered by its own permission, or a fixed fallback line when that section is missing. Either
 * way, every registered enchant handler and add-on then prints its own help. The strings used come
 * from the messages table built at class load.
 */
package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.AddOn;
import com.welvinia.tokenenchant.api.EnchantHandler;
import com.welvinia.tokenenchant.registry.EnchantRegistry;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;

class HelpCommand extends BaseCommand {

	private static final String[]  messages;


	// Decodes the string table: length-prefixed chunks, each char XOR-ed with a rolling mask
	static {
		// Both decoding passes write into this one eleven-slot array, with count carrying on from
		// the first pass into the second.
		final Object[] dataItems = new String[11];
		java.util.Arrays.fill(dataItems, "");
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int keyLength = 4;
		int xorKey = 110;
		boolean secondPart = false;
		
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
						mask = 89;
						break;
					case 1:
						mask = 89;
						break;
					case 2:
						mask = 9;
						break;
					case 3:
						mask = 90;
						break;
					case 4:
						mask = 47;
						break;
					case 5:
						mask = 28;
						break;
					default:
						mask = 63;
						break;
				}
				keyChars[j] = (char) (keyChars[j] ^ (xorKey ^ mask));
				j++;
			} while (j < keyChars.length);
			String decryptedData = new String(keyChars).intern();
			dataItems[count++] = decryptedData;
			if ((index += keyLength) < dataLength) {
				keyLength = data.charAt(index);
				continue dataProcessing;
			}
			// When the first data string is used up, the loop restarts once on a second string
			// with chunk length 3 and key 121; secondPart makes the next exhaustion end the loop.
			if (secondPart) {
				break dataProcessing;
			}
			data = "";
			dataLength = data.length();
			keyLength = 3;
			xorKey = 121;
			index = -1;
			secondPart = true;
		}
		messages = (String[]) dataItems;
	}
	
	public HelpCommand(TokenEnchant plugin, RootCommand parent) {
		super(plugin, parent);
	}

	@Override
	protected String getParentCommandName() {
		return messages[5].toLowerCase();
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
		
		return showHelp(sender);
	}

	/**
	 * Send help text to the given sender
	 * 
	 * @param sender
	 *            The command sender to send the help text to
	 * 
	 * @return always {@code true}
	 */
	private boolean showHelp(CommandSender sender) {
		// Registers a null default for the path in messages[3] before the section lookup below.
		plugin.getConfig().addDefault(messages[3], null);
		ConfigurationSection commands = plugin.getConfig().getConfigurationSection(messages[1]);
		if (commands != null) {
			for (String key : commands.getKeys(false)) {
				// Each entry's permission sits at the entry key plus the suffix in messages[6].
				// The text at the key plus messages[10] has its '&' colour codes translated and
				// messages[8] replaced by the plugin version.
				String str = commands.getString(key + messages[6], null);
				// entries without a permission are shown to everyone
				if (str == null || CommandUtil.hasPerm(sender, str)) {
					sender.sendMessage(ChatColor.translateAlternateColorCodes('&', commands.getString(key + messages[10]))
							.replace(messages[8], plugin.getDescription().getVersion()));
				}
			}
		} else {
			// config alternative
			sender.sendMessage(messages[7] + ChatColor.YELLOW + "" + ChatColor.GREEN + messages[4] + plugin.getDescription().getVersion() + ""
					+ ChatColor.YELLOW + messages[2] + ChatColor.RESET + messages[9]);
		}

		// Handler and add-on help is sent in both branches, after the config or fallback text.
		for (EnchantHandler eh : EnchantRegistry.getHandlers()) {
			eh.doHelp(sender);
		}
		for (AddOn addon : AddOn.getAddOns())
			addon.doHelp(sender);
		return true;
	}
}
