package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.TokenEnchant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.util.StringUtil;

abstract class TabCommand implements TabExecutor {
	protected TokenEnchant plugin;
	protected EnchantCommand parent;
	
	protected TabCommand(TokenEnchant plugin, EnchantCommand parent) {
		this.plugin = plugin;
		this.parent = parent;
	}
	
	protected abstract String getName2();
	
	// The keyword following the command name
	protected abstract String getUsage();
	
	protected List<String> getAliases() {
		return new ArrayList<>();
	}
	
	// Decoded argument keys
	private static final String[] keys;
	
	static {
		// Each encoded block is a run of segments; after a segment comes the next segment's length
		String[] values = new String[4];
		int count = 0;
		String[] blocks = {"", ""};
		int[] seeds = {46, 67};
		int[] firstLengths = {14, 7};
		for (int block = 0; block < blocks.length; block++) {
			String data = blocks[block];
			int segmentLength = firstLengths[block];
			int index = -1;
			while (true) {
				index++;
				values[count++] = decode(data.substring(index, index + segmentLength), seeds[block]);
				index += segmentLength;
				if (index >= data.length()) {
					break;
				}
				segmentLength = data.charAt(index);
			}
		}
		keys = values;
		argPattern = Pattern.compile(keys[0]);
	}

	private static String decode(String segment, int seed) {
		int[] mask = {73, 95, 54, 44, 18, 38, 26};
		char[] chars = segment.toCharArray();
		int i = 0;
		do {
			chars[i] = (char) (chars[i] ^ (seed ^ mask[i % 7]));
		} while (++i < chars.length);
		return new String(chars).intern();
	}

	// Check if the given label and arguments match the command keywords
	protected boolean matchesCommand(Command command, String[] args) {
		String label = CommandUtil.joinArgs(command.getName(), args);
		
		String label2 = command.getName() + " " + getUsage();
		
		return label.toLowerCase().startsWith(label2.toLowerCase());
	}
	
	// Whether any argument is one of the flag keys
	protected boolean hasFlag(String[] args) {
		try {
			for (String string : args) {
				if (string.equals(keys[3]) || string.equals(keys[2])) {
					return true;
				}
			}
		}
		catch (Exception exception) {
			// malformed arguments count as no flag
		}
		return false;
	}
	
	protected int parseLevel(String[] args) {
		try {
			for (String string : args) {
				if (string.startsWith(keys[1])) {
					return Integer.parseInt(string.split("")[1]);
				}
			}
		}
		catch (Exception exception) {
			// unparsable level falls through to -1
		}
		return -1;
	}
	
	// The Pattern used to find key arguments
	private static Pattern argPattern;
	// Parses the first key argument found from pos, or -1
	protected int parseIntAt(String[] args, int pos) {
		String arg = findArg(args, pos);
		try {
			assert arg != null;
			return Integer.parseInt(arg.replace("", ""));
		} catch (Throwable e) {
			return -1;
		}
	}
	
	// Whether the key argument found from pos starts with the prefix
	protected boolean hasPrefixAt(String[] args, int pos) {
		String arg = findArg(args, pos);
		if (arg == null) {
			return false;
		}
		return arg.startsWith("");
	}
	
	protected String findArg(String[] args, int startPos) {
		int i = startPos;
		while (i < args.length) {
			Matcher matcher = argPattern.matcher(args[i]);
			if (matcher.find()) {
				return args[i];
			}
			++i;
		}
		return null;
	}
	
	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
		List<String> completions = new ArrayList<>();
		
		if(args.length < 2) {
			List<String> options = Arrays.asList(getUsage());
			StringUtil.copyPartialMatches(args[0], options, completions);
			return completions;
		}
		
		return null;
	}
}
