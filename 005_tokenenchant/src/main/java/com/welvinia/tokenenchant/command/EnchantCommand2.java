/*
 * Handles a subcommand that enchants the item in a player's hand and suggests its arguments while
 * typing. onCommand passes matching input to enchantItem, which picks the target player, the
 * enchantment text, a level number and a prefix flag from the argument count, then hands them to
 * EnchantManager.enchantStack and puts the result back in the hand. onTabComplete offers the
 * parent's subcommand names, then the enchantments that fit the held item, then one fixed hint.
 * All literal texts come by index from STRINGS, which the static block fills at class load.
 */
package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.EnchantHandler;
import com.welvinia.tokenenchant.enchant.EnchantRegistry;
import com.welvinia.tokenenchant.listeners.EnchantManager;
import com.welvinia.tokenenchant.player.loader.ChequeFinder;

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
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.StringUtil;

class EnchantCommand2 extends TabCommand {
	
	/**
	 * Every text this command uses is read from this table by index, so reordering it changes
	 * which text each call gets.
	 */
	private static final java.lang.String[] STRINGS;
	
	public EnchantCommand2(TokenEnchant plugin, EnchantCommand parent) {
		super(plugin, parent);
	}
	
	@Override
	protected String getName2() {
		
		return EnchantCommand2.STRINGS[5].toLowerCase();
	}
	
	@Override
	protected String getUsage() {
		
		return EnchantCommand2.STRINGS[6];
	}
	
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		
		if (matchesCommand(cmd, args)) {
			return enchantItem(sender, args);
		} else {
			return false;
		}
	}
	
	@Override
	public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
		
		// Players need the permission, while both console kinds may always complete; any other
		// sender gets null.
		if ((sender instanceof Player && sender.hasPermission(EnchantCommand2.STRINGS[2])) || sender instanceof ConsoleCommandSender || sender instanceof RemoteConsoleCommandSender) {
			List<String> suggestions = new ArrayList<>();
			if (args.length == 1) {
				// The first argument is the subcommand itself, so the parent completes it.
				suggestions = super.onTabComplete(sender, cmd, label, args);
			} else if (args.length > 1 && matchesCommand(cmd, args)) {
				if (args.length == 2) {
					final String playerName = args[1];
					final ItemStack item = sender instanceof Player ? ChequeFinder.getItemInHand((Player) sender) : null;
					final List<String> enchantmentNames = new ArrayList<>();
					
					if (item != null) {
						// Only enchantments whose handler accepts the held item are offered; a
						// console sender holds nothing and gets no suggestions.
						for (final EnchantHandler handler : EnchantRegistry.computeScale()) {
							if (handler.canEnchantItem(item)) {
								enchantmentNames.add(handler.getName());
							}
						}
					}
					
					// Keeps the names that start with the typed text, ignoring case.
					StringUtil.copyPartialMatches(playerName, enchantmentNames, suggestions);
				} else if (args.length == 3) {
					suggestions.add(EnchantCommand2.STRINGS[3]);
				}
			}
			Collections.sort(suggestions);
			return suggestions;
		} else {
			return null;
		}
	}
	
	private boolean enchantItem(CommandSender sender, String[] args) {
		
		Player oPlayer;
		Player player;
		String suffix;
		// With no level argument, -1 and false are what reach enchantStack.
		int count = -1;
		boolean isRoman = false;
		if ((sender instanceof Player && sender.hasPermission(EnchantCommand2.STRINGS[8])) || sender instanceof ConsoleCommandSender || sender instanceof RemoteConsoleCommandSender) {
			if (args.length < 2) {
				// Fewer than two arguments only shows the usage message, and the method still
				// returns true.
				sender.sendMessage(plugin.getConf().getMessage(EnchantCommand2.STRINGS[9], EnchantCommand2.STRINGS[0]));
			} else {
				final int mode = parseLevel(args);
				player = null;
				suffix = null;
				// The count of arguments decides the layout. For example, {name, Alex, x, 3} with
				// Alex online enchants Alex using x at level 3. If args[1] is not an online
				// player, it is read as the enchantment and the next argument as the level, for
				// the sender.
				switch (args.length) {
					case 4: {
						oPlayer = findTarget(sender, args[1], false);
						if (oPlayer != null) {
							player = oPlayer;
							suffix = args[2].replaceAll("", " ");
							count = parseIntAt(args, 3);
							isRoman = hasPrefixAt(args, 3);
						} else {
							player = sender instanceof Player ? ((Player) sender) : null;
							suffix = args[1].replaceAll("", " ");
							count = parseIntAt(args, 2);
							isRoman = hasPrefixAt(args, 2);
						}
						break;
					}
					// With a target found, no level is read, so count stays -1.
					case 3: {
						oPlayer = findTarget(sender, args[1], false);
						if (oPlayer != null) {
							player = oPlayer;
							suffix = args[2].replaceAll("", " ");
						} else {
							player = sender instanceof Player ? ((Player) sender) : null;
							suffix = args[1].replaceAll("", " ");
							count = parseIntAt(args, 2);
							isRoman = hasPrefixAt(args, 2);
						}
						break;
					}
					case 2: {
						player = sender instanceof Player ? ((Player) sender) : null;
						suffix = args[1].replaceAll("", " ");
						break;
					}
					// Parsed like four arguments; the fifth is not read here apart from what
					// parseLevel may read.
					case 5: {
						oPlayer = findTarget(sender, args[1], false);
						if (oPlayer != null) {
							player = oPlayer;
							suffix = args[2].replaceAll("", " ");
							count = parseIntAt(args, 3);
							isRoman = hasPrefixAt(args, 3);
						} else {
							player = sender instanceof Player ? ((Player) sender) : null;
							suffix = args[1].replaceAll("", " ");
							count = parseIntAt(args, 2);
							isRoman = hasPrefixAt(args, 2);
						}
						break;
					}
				}
				// A console sender with no online target has no player, so nothing is changed and
				// false is returned.
				if (player != null) {
					final ItemStack stack = EnchantManager.getInstance().enchantStack(player, ChequeFinder.getItemInHand(player), suffix, count, isRoman, mode, true);
					// A null stack leaves the hand as it was.
					if (stack != null) {
						player.setItemInHand(stack);
						// Resends the inventory so the client shows the new item.
						player.updateInventory();
						return true;
					}
				}
				return false;
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Every call here passes false for creative, so the message branch is skipped and the result
	 * is the online player for the name, or null.
	 */
	private Player findTarget(CommandSender sender, String name, boolean creative) {
		
		final OfflinePlayer oPlayer = Bukkit.getOfflinePlayer(name);
		if (!oPlayer.isOnline() && creative) {
			Config.send(sender, EnchantCommand2.STRINGS[4], plugin.getConf().getRawMessage(EnchantCommand2.STRINGS[7]).replace(EnchantCommand2.STRINGS[1], "" + oPlayer.getName()));
		} else {
			return oPlayer.getPlayer();
		}
		return null;
	}
	
	// Decodes the string table used by this command.
	static {
		String[] array = new String[10];
		int i = 0;
		String s = "";
		int length = "".length();
		char c = 'o';
		int key = 1;
		boolean secondPart = false;
		int pos = -1;
		// Each pass reads one record of c chars after a one-char length prefix, XORs each char
		// with the key and a mask that repeats every seven positions, and reads the next record's
		// length from the char that follows.
		while (true) {
			++pos;
			final char[] charArray = s.substring(pos, pos + c).toCharArray();
			int n = 0;
			do {
				int mask;
				switch (n % 7) {
					case 0:
						mask = 22;
						break;
					case 1:
						mask = 117;
						break;
					case 2:
						mask = 41;
						break;
					case 3:
						mask = 53;
						break;
					case 4:
						mask = 96;
						break;
					case 5:
						mask = 112;
						break;
					default:
						mask = 62;
						break;
				}
				charArray[n] = (char) (charArray[n] ^ (key ^ mask));
				++n;
			} while (n < charArray.length);
			array[i++] = new String(charArray).intern();
			if ((pos += c) < length) {
				c = s.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			// When the first source runs out, a second source is read with a new key, and the loop
			// ends once that one is used up too.
			s = "";
			length = "".length();
			c = '\u0014';
			pos = -1;
			key = 73;
			secondPart = true;
		}
		STRINGS = array;
	}
}
