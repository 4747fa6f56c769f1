package com.welvinia.mineresetliteplus;

import com.koletar.jj.mineresetlite.Mine;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.Permissible;

class MineResetLiteCommand implements CommandExecutor {
	private static final String[] STRINGS;

	// Decodes the obfuscated string table: two length-prefixed blobs, each chunk XOR-ed with a 7-value key.
	static {
		final String[] decoded = new String[43];
		java.util.Arrays.fill(decoded, "");
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0002';
		int index = -1;
		boolean secondPart = false;
		while (encodedLength > 0) {
			++index;
			final char[] array = encoded.substring(index, index + chunkLength).toCharArray();
			int n = 0;
			do {
				int key;
				switch (n % 7) {
				case 0: {
					key = 43;
					break;
				}
				case 1: {
					key = 74;
					break;
				}
				case 2: {
					key = 44;
					break;
				}
				case 3: {
					key = 22;
					break;
				}
				case 4: {
					key = 54;
					break;
				}
				case 5: {
					key = 119;
					break;
				}
				default: {
					key = 56;
					break;
				}
				}
				array[n] = (char)(array[n] ^ key);
				++n;
			} while (n < array.length);
			decoded[count++] = new String(array).intern();
			if ((index += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(index);
				continue;
			}
			if (secondPart) {
				break;
			}
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\u0004';
			index = -1;
			secondPart = true;
		}
		STRINGS = decoded;
	}

	private MineResetLitePlus plugin;

	MineResetLiteCommand(final MineResetLitePlus plugin) {
		this.plugin = plugin;
	}

	@Override
	public boolean onCommand(final CommandSender commandSender, final Command command, final String label, final String[] args) {
		boolean b;
		if (args == null || args.length == 0) {
			this.showHelp(commandSender);
			b = true;
		} else if ((args.length == 1 && args[0].equalsIgnoreCase(com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[41])) || (args.length == 1 && args[0].equalsIgnoreCase(""))) {
			this.showHelp(commandSender);
			b = true;
		} else {
			final String lowerCase = args[0].toLowerCase();
			int subcommand = -1;
			switch (lowerCase.hashCode()) {
			case -934641255: {
				if (lowerCase.equals(com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[38])) {
					subcommand = 0;
				}
				break;
			}
			case 3237038: {
				if (lowerCase.equals(com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[3])) {
					subcommand = 2;
				}
				break;
			}
			case 108404047: {
				if (lowerCase.equals(com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[1])) {
					subcommand = 1;
				}
				break;
			}
			case 1427590086: {
				if (lowerCase.equals(com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[2])) {
					subcommand = 3;
				}
				break;
			}
			}
			switch (subcommand) {
			case 3: {
				this.setRandomTrigger(commandSender, args);
				break;
			}
			case 0: {
				this.reloadConfig(commandSender, args);
				break;
			}
			case 1: {
				this.resetMines(commandSender, args);
				break;
			}
			case 2: {
				this.showMineInfo(commandSender, args);
				break;
			}
			}
			b = true;
		}
		return b;
	}

	private void reloadConfig(final CommandSender commandSender, final String[] array) {
		if (this.checkPermission(commandSender, com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[13])) {
			this.plugin.resetManager.reloadConfig();
			commandSender.sendMessage(ChatColor.AQUA + com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[34]);
		}
	}

	private void setRandomTrigger(final CommandSender commandSender, final String[] array) {
		if (!this.checkPermission(commandSender, com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[18])) {
			return;
		}
		if (array.length < 3) {
			commandSender.sendMessage(ChatColor.RED + com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[25]);
			return;
		}
		this.plugin.resetManager.getSettingsByName(array[1]).randomNumbers.set(0, Integer.parseInt(array[2]));
	}

	private void resetMines(final CommandSender commandSender, final String[] array) {
		if (this.checkPermission(commandSender, com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[27])) {
			boolean b = false;
			if (array.length > 1) {
				for (int i = 1; i < array.length; ++i) {
					final MineResetTimer timer;
					if ((timer = this.plugin.resetManager.getSettingsByName(array[i])) != null) {
						timer.resetMine();
						commandSender.sendMessage(ChatColor.AQUA + com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[5] + ChatColor.YELLOW + array[i] + ChatColor.AQUA + com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[36]);
					}
				}
				b = true;
			}
			if (!b) {
				commandSender.sendMessage(ChatColor.RED + com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[28]);
			}
		}
	}

	private void showMineInfo(final CommandSender commandSender, final String[] array) {
		if (this.checkPermission(commandSender, com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[29])) {
			if (array.length > 2) {
				commandSender.sendMessage(ChatColor.RED + com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[21]);
			} else if (array.length < 2) {
				commandSender.sendMessage(ChatColor.RED + com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[6]);
			} else {
				final Mine mine;
				if ((mine = this.plugin.resetManager.getMineByName(array[1])) == null) {
					commandSender.sendMessage(ChatColor.RED + com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[23]);
					return;
				}
				commandSender.sendMessage(ChatColor.DARK_PURPLE + com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[15] + ChatColor.RED + mine.getName());
				commandSender.sendMessage(ChatColor.DARK_PURPLE + com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[33] + ChatColor.RED + mine.getWorld().getName());
				final MineResetTimer timer;
				if ((timer = this.plugin.resetManager.getSettings(mine)).getResetInterval() > -1) {
					commandSender.sendMessage(ChatColor.DARK_PURPLE + com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[32] + ChatColor.RED + timer.getResetInterval() + ChatColor.DARK_PURPLE + com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[30]);
					commandSender.sendMessage(ChatColor.DARK_PURPLE + com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[31] + ChatColor.RED + timer.getCountdown() + ChatColor.DARK_PURPLE + com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[19]);
				}
				if (timer.getResetFraction() > -1.0) {
					commandSender.sendMessage(ChatColor.DARK_PURPLE + com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[26] + ChatColor.RED + timer.getResetFraction() * 100.0 + ChatColor.DARK_PURPLE + com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[16]);
				}
				commandSender.sendMessage(ChatColor.DARK_PURPLE + com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[4] + ChatColor.RED + mine.isSilent());
				if (mine.getSurface() != null) {
					commandSender.sendMessage(ChatColor.DARK_PURPLE + com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[39] + ChatColor.RED + mine.getSurface());
				}
				if (mine.getFillMode()) {
					commandSender.sendMessage(ChatColor.DARK_PURPLE + com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[11] + ChatColor.RED + com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[20] + ChatColor.DARK_PURPLE + com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[40]);
				}
			}
		}
	}

	private void showHelp(final CommandSender commandSender) {
		commandSender.sendMessage(com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[42] + ChatColor.YELLOW + "" + ChatColor.GREEN + com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[24] + ChatColor.YELLOW + com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[22] + ChatColor.RESET + com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[7]);
		commandSender.sendMessage(com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[0] + ChatColor.AQUA + com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[12]);
		if (this.checkPermission(commandSender, com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[9])) {
			commandSender.sendMessage(com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[37] + this.colorFor(commandSender, com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[9]) + com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[8]);
		}
		if (this.checkPermission(commandSender, com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[35])) {
			commandSender.sendMessage(com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[37] + this.colorFor(commandSender, com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[35]) + com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[17]);
		}
		if (this.checkPermission(commandSender, com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[10])) {
			commandSender.sendMessage(com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[37] + this.colorFor(commandSender, com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[10]) + com.welvinia.mineresetliteplus.MineResetLiteCommand.STRINGS[14]);
		}
	}

	private boolean checkPermission(final Permissible permissible, final String s) {
		return permissible.hasPermission(s);
	}

	private ChatColor colorFor(final Permissible permissible, final String s) {
		ChatColor chatColor;
		if (permissible.hasPermission(s)) {
			chatColor = ChatColor.AQUA;
		} else {
			chatColor = ChatColor.GRAY;
		}
		return chatColor;
	}
}
