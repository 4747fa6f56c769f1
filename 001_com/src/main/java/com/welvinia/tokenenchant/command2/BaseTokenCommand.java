package com.welvinia.tokenenchant.command2;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permissible;
import org.bukkit.util.StringUtil;

abstract class BaseTokenCommand implements TabExecutor {
	protected TokenEnchant plugin;
	
	protected BaseCommand helper;
	
	protected BaseTokenCommand(final TokenEnchant plugin, BaseCommand helper) {
		this.plugin = plugin;
		this.helper = helper;
	}
	
	/**
	 * Method to return sub command usage.
	 * 
	 * @return the usage message.
	 */
	protected abstract String getUsage();
	
	/**
	 * The name of the sub command.
	 * 
	 * @return the sub command name
	 */
	protected abstract String getSubCommandName();
	
	
	/**
	 * The list of valid aliases.
	 * 
	 * @return list of valid aliases
	 */ 
	protected List<String> getAliases() {
		return new ArrayList<>();
	}
	
	
	/**
	 * Check to see if a flag is being used in the command.
	 * 
	 * @param args the arguments
	 * @return true if the flag is present
	 */
	protected boolean hasFlag(final String[] args) {
		boolean hasFlag = false;
		
		try {
			// Look for the flag
			for (final String s : args) {
				hasFlag = s.equals(BaseTokenCommand.strings[3]) || s.equals(BaseTokenCommand.strings[1]);
				
				if (hasFlag) {
					break;
				}
			}
		}
		catch (final Exception ignored) {
			// keep the result found so far
		}
		return hasFlag;
	}
	
	
	/**
	 * Get the level argument.
	 * 
	 * @param args the arguments
	 * @return enchantment level or -1 if unspecified or unreadable
	 */
	protected int parseLevel(final String[] args) {
		try {
			// Look for the level
			for (final String s : args) {
				if (s.startsWith(BaseTokenCommand.strings[2])) {
					return Integer.parseInt(s.split("")[1]);
				}
			}
		}
		catch (final Exception ignored) {
			// fall through to the default
		}
		return -1;
	}
	
	
	/**
	 * Fetch argument from the command that supports a numeric imput.
	 * 
	 * @param args the arguments to parse
	 * @param level the index to start searching at
	 * @return the number if found or -1 if not found.
	 */
	protected int getIntArg(final String[] args, final int level) {
		int result;
		String s = findArg(args, level);
		
		try {
			assert s != null;
			
			// Strip the marker before parsing the number.
			s = s.replace("", "");
			
			result = Integer.parseInt(s);
		} 
		catch (final Throwable err) {
			result = -1;
		}
		return result;
	}
	
	
	/**
	 * Check to see if a argument is present in the command.
	 * 
	 * @param args the arguments to parse
	 * @param level the index to start searching at
	 * @return true if the arg is present
	 */
	protected boolean hasArg(final String[] args, final int level) {
		boolean hasArg = false;
		
		// Get the arg.
		final String a = findArg(args, level);
		
		if (a != null) {
			
			// Check to se if the flag is present.
			hasArg = a.startsWith("");
		}
		return hasArg;
	}
	
	
	/**
	 * Get the actual matched arg.
	 * 
	 * @param args the arguments to parse
	 * @param level the index to start searching at
	 * @return the matched arg or null
	 */
	protected String findArg(final String[] args, final int level) {
		String arg = null;
		
		for (int i = level; i < args.length; i++) {
			final Matcher m = BaseTokenCommand.argPattern.matcher(args[i]);
			
			if (m.find()) {
				arg = args[i];
				break;
			} 
		}
		return arg;
	}
	
	
	/**
	 * Fetch integer argument for "name".
	 * 
	 * The last matching argument wins; values that are not numbers are skipped.
	 * 
	 * @param args the arguments to parse
	 * @param name of the value to look for
	 * @return the number if found or Integer.MIN_VALUE + 1 if not found.
	 */
	protected int getIntValue(final String[] args, final String name) {
		int i = -2147483647;
		
		// Parse all the items.
		for (final String s : args) {
			final String[] split = s.split("", 2);
			
			if (split.length > 1) {
				// Match the name part.
				if (split[0].equalsIgnoreCase(name)) {
					try {
						i = Integer.valueOf(split[1]);
					}
					catch (final Throwable ignored) {
						// not a number, keep looking
					}
				}
			}
		}
		return i;
	}


	/**
	 * Fetch string argument for "name".
	 * 
	 * The last matching argument wins.
	 * 
	 * @param args the arguments to parse
	 * @param name of the value to look for
	 * @return the value if found or an empty string if not found.
	 */
	protected String getValue(final String[] args, final String name) {
		String s = "";
		
		// Parse all the items.
		for (final String element : args) {
			final String[] split = element.split("", 2);
			
			if (split.length > 1) {
				// Match the name part.
				if (split[0].equalsIgnoreCase(name)) {
					s = split[1];
				}
			}
		}
		return s;
	}
	
	
	/**
	 * Check if the user typed for the correct command.
	 * 
	 * @param cmd to use (bukkit or plugin)
	 * @param args arguments provided
	 * @return true if the command name is found.
	 */
	protected boolean matchesCommand(final Command cmd, final String[] args) {
		final String input = BaseTokenCommand.joinArgs(cmd.getName(), args);
		final String command = cmd.getName() + " " + getSubCommandName();
		final boolean matches = input.toLowerCase().startsWith(command.toLowerCase());
		
		return matches;
	}
	
	
	/**
	 * The tab completer. 
	 * @see org.bukkit.command.TabExecutor#onTabComplete(org.bukkit.command.CommandSender, org.bukkit.command.Command, java.lang.String, java.lang.String[])
	 */
	@Override
	public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias, final String[] args) {
		List<String> options = null;
		
		// All sub classes will need to manage their own list
		if (args.length < 2) {
			options = new ArrayList<>();
			final List<String> list = Arrays.asList(this.getSubCommandName());
			
			StringUtil.copyPartialMatches(args[0], list, options);
		} 
		return options;
	}
	
	/**
	 * This method returns the built in default permission of the command.
	 * 
	 * @return the permission node
	 */
	protected String getPermissionNode() {
		final StringBuilder sb = new StringBuilder(this.plugin.getName().toLowerCase());
		sb.append("");
		sb.append(this.getSubCommandName().toLowerCase());
		return sb.toString();
	}
	
	
	/**
	 * Check the access for the sender, sending the denial message when access is refused.
	 * 
	 * @param sender command sender
	 * @param canRetire true if only players holding the permission node may use the command.
	 * @return true if sender should have access to the command.
	 */
	protected boolean checkAccess(final CommandSender sender, final boolean canRetire) {
		return this.checkSenderAccess(sender, canRetire, true);
	}
	

	/**
	 * Check the access for the sender.
	 * 
	 * @param sender command sender
	 * @param retirePermGiven true if only players holding the permission node may use the command
	 * @param def true to send the denial message when access is refused.
	 * @return true if sender should have access to the command.
	 */
	protected boolean checkSenderAccess(final CommandSender sender, final boolean retirePermGiven,
		final boolean def) {
		
		final boolean access;
		final String permNode = this.getPermissionNode();
		
		if (sender instanceof Player && permNode != null && sender.hasPermission(permNode)) {
			access = true;
		}
		else if (retirePermGiven) {
			// Only players with the permission node are allowed.
			access = false;
		}
		else {
			// Is the sender one of the console command senders?
			access = sender instanceof ConsoleCommandSender
				|| sender instanceof RemoteConsoleCommandSender;
		}
		
		if (!access && def) {
			final String msg = Config.getInstance().getString(BaseTokenCommand.strings[0], BaseTokenCommand.strings[6]);
			Config.sendMessage(sender, BaseTokenCommand.strings[5], msg);
		}
		return access;
	}
	


	/**
	 * Checks permissionNode against given Permissible.
	 * 
	 * @param who Permissible to check permission for
	 * @param permissionNode permission permissionNode to check
	 * @return true if the permission is held
	 */
	static boolean senderHasPermission(final Permissible who, final String permissionNode) {
		return who.hasPermission(permissionNode);
	}
	
	/**
	 * Join, like string join in JavaScript.
	 * 
	 * @param str first string to join
	 * @param args remainer to join
	 * @return one fat string.
	 */
	static String joinArgs(final String str, final String[] args) {
		final StringBuilder sb = new StringBuilder(str);
		
		for (final String a : args) {
			sb.append(" ").append(a);
		}
		return sb.toString();
	}
	
	// Static initializer
	private static Pattern argPattern;
	private static final String[] strings;

	static {
		final String[] decoded = new String[7];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 12;
		int index = -1;
		int key = 72;
		boolean secondPart = false;
		
		// Decode the packed string table; each chunk after the first is preceded by its length.
		while (true) {
			index++;
			final char[] chars = data.substring(index, index + chunkLength).toCharArray();
			int pos = 0;
			
			do {
				final int mask;
				switch (pos % 7) {
					case 0:
						mask = 64;
						break;
					case 1:
						mask = 59;
						break;
					case 2:
						mask = 123;
						break;
					case 3:
						mask = 64;
						break;
					case 4:
						mask = 11;
						break;
					case 5:
						mask = 11;
						break;
					default:
						mask = 48;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ (key ^ mask));
				pos++;
			} while (pos < chars.length);
			
			decoded[count++] = new String(chars).intern();
			
			index += chunkLength;
			if (index < dataLength) {
				chunkLength = data.charAt(index);
				continue;
			}
			if (secondPart) {
				break;
			}
			data = "";
			dataLength = data.length();
			chunkLength = 12;
			index = -1;
			key = 16;
			secondPart = true;
		}
		strings = decoded;
		BaseTokenCommand.argPattern = Pattern.compile(BaseTokenCommand.strings[4]);
	}
}
