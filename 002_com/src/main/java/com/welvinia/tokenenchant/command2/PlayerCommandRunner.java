package com.welvinia.tokenenchant.command2;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Runs the commands that an alias of the config stands for, as the player who used it.
 * The lines are given to {@link CommandDispatcher}, each as its prefix says: as the player,
 * from the console or as a temporary operator; repeated, delayed or under a comparison.
 */
public class PlayerCommandRunner extends BukkitRunnable {
	// the string table is hidden in the first commit: each entry is the empty string
	private static final String[] strings = new String[31];
	static {
		java.util.Arrays.fill(strings, "");
	}
	
	private String[] args;
	private EnchantConfig filter;
	private PlayerCommandPreprocessEvent commandEvent;
	private TokenEnchant plugin;
	private Player player;
	
	public PlayerCommandRunner(String[] args, TokenEnchant plugin, EnchantConfig filter, PlayerCommandPreprocessEvent commandEvent) {
		this.args = args;
		this.commandEvent = commandEvent;
		this.filter = filter;
		this.plugin = plugin;
		this.player = commandEvent.getPlayer();
	}
	
	public PlayerCommandRunner(String[] args, TokenEnchant plugin, EnchantConfig filter, Player player) {
		this.args = args;
		this.player = player;
		this.filter = filter;
		this.plugin = plugin;
		this.commandEvent = null;
	}
	
	@Override public void run() {
		String exec = args[0];
		if (exec.startsWith("")) {
			exec = exec.replaceFirst("", "");
		}
		exec = filter.getAlias(exec);
		if (exec == null)
			return;
		if (!filter.hasEnchantPermission(player, exec)) {
			String msg = PluginConfig.getInstance().getMessage(strings[7]);
			PluginConfig.sendMessage(player, strings[13], msg);
			if (commandEvent != null)
				commandEvent.setCancelled(true);
			return;
		}
		// the player's world has its own list when the config names one
		String world = strings[24];
		if (filter.hasAlias(exec + "" + player.getWorld().getName()))
			world = player.getWorld().getName();
		for (String line : filter.getConfigSection().getStringList(exec + "" + world)) {
			String cmd = line.replaceAll(strings[23], strings[10])
					.replaceAll(strings[28], strings[21])
					.replaceAll(strings[14], strings[18])
					.replaceAll("", "")
					.replaceAll(strings[26], player.getName());
			if (args.length > 1) {
				StringBuilder nargs = new StringBuilder();
				for (int j = 1; j < args.length; j++) {
					nargs.append(args[j]).append(" ");
				}
				cmd = cmd.replaceAll(strings[20], nargs.toString());
			}
			for (int x = 0; x < args.length; x++) {
				cmd = cmd.replaceAll("" + x, args[x]);
			}
			cmd = cmd.replaceAll(strings[5], String.valueOf(args.length - 1));
			if (cmd.contains(strings[1]) || cmd.contains(strings[19]) || cmd.contains(strings[25]) || cmd.contains(strings[22])) {
				for (Player target : Bukkit.getOnlinePlayers()) {
					cmd = cmd.replaceAll(target.getName() + strings[30], String.valueOf(target.getLocation().getBlockX()))
							.replaceAll(target.getName() + strings[2], String.valueOf(target.getLocation().getBlockY()))
							.replaceAll(target.getName() + strings[17], String.valueOf(target.getLocation().getBlockZ()))
							.replaceAll(target.getName() + strings[12], target.getWorld().getName());
				}
			}
			cmd = cmd.replaceAll(strings[6], "")
					.replaceAll(strings[27], "")
					.replaceAll(strings[3], "");
			// the line's prefix decides how and as whom the command is run
			if (cmd.startsWith("")) {
				cmd = cmd.replaceFirst("", "");
				new CommandDispatcher(cmd, player, plugin, filter).run();
				continue;
			}
			if (cmd.startsWith("")) {
				cmd = cmd.replaceFirst("", "");
				new CommandDispatcher(cmd, Bukkit.getConsoleSender(), plugin, filter).run();
				continue;
			}
			if (cmd.startsWith("")) {
				cmd = cmd.replaceFirst("", "");
				new CommandDispatcher(cmd, player, plugin, filter, true).run();
				continue;
			}
			if (cmd.startsWith(strings[9])) {
				new CommandDispatcher(cmd, player, plugin, filter).run();
				continue;
			}
			if (cmd.startsWith(strings[4])) {
				// repeat the trailing command the given number of times
				String[] split = cmd.split(" ", 4);
				int num = Integer.valueOf(split[1]);
				for (int o = 0; o < num; o++) {
					dispatch(split[3], cmd, -1);
				}
				continue;
			}
			if (cmd.startsWith(strings[29])) {
				// run the trailing command after a delay, converted to ticks by its unit
				String[] split = cmd.split(" ", 4);
				long delay = Long.valueOf(split[1]);
				if (split[2].startsWith(""))
					delay = delay * 1200L;
				else if (split[2].startsWith(""))
					delay = delay * 20L;
				dispatch(split[3], cmd, delay);
				continue;
			}
			if (cmd.startsWith(strings[8])) {
				// compare two operands and run the trailing command if the comparison holds
				String[] split = cmd.split(" ", 5);
				boolean run = false;
				String ex = split[2];
				// the operator is matched by hash code first, then by its text
				switch (ex.hashCode()) {
					case 61:
						if (ex.equals(""))
							run = split[1].equals(split[3]);
						break;
					case 1084:
						if (ex.equals(strings[15]))
							run = !split[1].equals(split[3]);
						break;
					case 62:
						if (ex.equals(""))
							run = Double.valueOf(split[1]) > Double.valueOf(split[3]);
						break;
					case 1983:
						if (ex.equals(strings[0]))
							run = Double.valueOf(split[1]) >= Double.valueOf(split[3]);
						break;
					case 60:
						if (ex.equals(""))
							run = Double.valueOf(split[1]) < Double.valueOf(split[3]);
						break;
					case 1921:
						if (ex.equals(strings[11]))
							run = Double.valueOf(split[1]) <= Double.valueOf(split[3]);
						break;
				}
				if (run) {
					dispatch(split[4], cmd, -1);
				}
			}
		}
		if (commandEvent != null)
			commandEvent.setCancelled(true);
	}
	
	// Runs the trailing command of a repeat, delay or comparison line as its prefix says,
	// now or after the given number of ticks.
	private void dispatch(String trailing, String cmd, long delay) {
		CommandDispatcher dispatcher;
		if (trailing.startsWith("")) {
			dispatcher = new CommandDispatcher(trailing.replaceFirst("", ""), player, plugin, filter);
		} else if (trailing.startsWith("")) {
			dispatcher = new CommandDispatcher(trailing.replaceFirst("", ""), Bukkit.getConsoleSender(), plugin, filter);
		} else if (trailing.startsWith("")) {
			dispatcher = new CommandDispatcher(trailing.replaceFirst("", ""), player, plugin, filter, true);
		} else if (trailing.startsWith(strings[16])) {
			// the whole line is handed on, and at once
			new CommandDispatcher(cmd, player, plugin, filter).run();
			return;
		} else {
			return;
		}
		if (delay < 0) {
			dispatcher.run();
		} else {
			dispatcher.runTaskLater(plugin, delay);
		}
	}
}
