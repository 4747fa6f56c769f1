/*
 * Handles player commands before they run, at highest priority and skipping events that are
 * already cancelled. Each message is matched to an enchant alias, which gives a level that is also
 * the token cost. Without a marker from EnchantAliases, the level, the token balance and the
 * permission are checked, and any failure cancels the event with a message. On success the
 * arguments are split, CommandTask2 runs and the tokens are taken. With a marker set, the checks,
 * the task and the charge are skipped, and the alias is only logged. A confirmation goes out on
 * both paths.
 */
package com.welvinia.tokenenchant.command2;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.lib.common.Messenger2;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class CommandListener implements Listener {
	/**
	 * Each char is XORed with key ^ XOR_TABLE[pos % 7]; for example position 8 with key 64 uses 64
	 * ^ 28 = 92.
	 */
	private static final int[] XOR_TABLE = {127, 28, 123, 66, 94, 101, 117};
	private static final String[] STRINGS;

	// decodes the string table from its two encoded blocks
	static {
		// Eleven slots are shared: the second block starts writing at the count the first block
		// returns.
		String[] strings = new String[11];
		int count = decodeBlock("", 25, 64, strings, 0);
		decodeBlock("", 20, 116, strings, count);
		STRINGS = strings;
	}

	private TokenEnchant plugin;
	private EnchantAliases parser;

	public CommandListener(TokenEnchant plugin, EnchantAliases parser) {
		this.plugin = plugin;
		this.parser = parser;
	}

	// each chunk is preceded by its length, except the first whose length is given
	private static int decodeBlock(String data, int firstLength, int key, String[] out, int count) {
		int length = firstLength;
		int index = -1;
		while (true) {
			index++;
			out[count++] = decode(data.substring(index, index + length), key);
			index += length;
			if (index >= data.length()) {
				return count;
			}
			// The loop's index++ then steps past this length char to the chunk's first char.
			length = data.charAt(index);
		}
	}

	private static String decode(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		int pos = 0;
		do {
			chars[pos] = (char) (chars[pos] ^ (key ^ XOR_TABLE[pos % 7]));
			pos++;
		} while (pos < chars.length);
		return new String(chars).intern();
	}

	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
		String message = event.getMessage();
		final String marker = EnchantAliases.getMarker();
		final Player player = event.getPlayer();
		if (marker == null && message.startsWith("")) {
			message = message.replaceFirst("", "");
		}
		if (message.startsWith("")) {
			return;
		}
		// A null result means no alias matched, and the method returns at the null check below
		// after any debug logging.
		String argv0 = this.parser.matchAlias(message);
		if (marker != null || TokenEnchant.debug()) {
			if (marker == null) {
				player.sendMessage(STRINGS[0] + message);
				TokenEnchant.LOGGER.info(STRINGS[3] + message);
			}
			TokenEnchant.LOGGER.info(STRINGS[9] + argv0);
		}
		if (argv0 == null) {
			return;
		}
		// The level doubles as the token price; a negative level rejects the command.
		int level = this.parser.getMaxLevel(argv0);
		int look = level;
		if (marker == null) {
			if (level < 0) {
				Messenger2.MessageSender.send(player, TokenEnchant.getMessage(STRINGS[6]).replace('&', '§'), Config.MESSAGE_MODE);
				event.setCancelled(true);
				return;
			}
			double tokensOwned = this.plugin.getTokens(player);
			// Example: level 5 with 3.0 tokens owned cancels the event, and the placeholder in the
			// message becomes "5".
			double tokenLevelCost = level;
			if (tokensOwned < tokenLevelCost) {
				Messenger2.MessageSender.send(player, TokenEnchant.getMessage(STRINGS[2]).replace(STRINGS[1], ""+level).replace('&', '§'), Config.MESSAGE_MODE);
				event.setCancelled(true);
				return;
			}
			
			if (!this.parser.canUse(player, argv0)) {
				Messenger2.MessageSender.send(player, TokenEnchant.getMessage(STRINGS[5]).replace(STRINGS[8], ""+argv0).replace('&', '§'), Config.MESSAGE_MODE);
				event.setCancelled(true);
				return;
			}
			
			// Using the message length lets the argument split happen whenever the text is longer
			// than the alias.
			look = message.length();
		}
		// Example: "fortune 3" with alias "fortune" has length 9 > 7, so substring(8) gives "3"
		// and args becomes ["fortune", "3"].
		String argv1 = look > argv0.length() ? message.substring(argv0.length() + 1) : "";
		String[] parts;
		if (marker != null) {
			parts = new String[argv1.length()];
		} else {
			// Limit 0 drops trailing empty strings from the split.
			parts = argv1.length() > 0 ? argv1.split(" ", 0) : new String[0];
		}
		String[] args = new String[parts.length + 1];
		args[0] = argv0;
		System.arraycopy(parts, 0, args, 1, parts.length);
		if (marker == null) {
			if (TokenEnchant.debug()){
				System.out.print(STRINGS[10]);
				for(String s : args){
					System.out.print(s+" ");
				}
			}
			// The task runs on this thread; tokens are taken only after run returns without
			// throwing.
			new CommandTask2(args, this.plugin, this.parser, event).run();
			this.plugin.removeTokens(player, level);
		}
		// The confirmation is sent on both paths, with the alias filled in and the level formatted
		// by the plugin config.
		String message1 = TokenEnchant.getMessage(STRINGS[4]).replace(STRINGS[7], argv0);
		Messenger2.MessageSender.send(player, (this.plugin.getConf().format(message1, level)).replace('&', '§'), Config.MESSAGE_MODE);
		
	}
}
