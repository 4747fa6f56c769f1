/*
 * Runs one command for a sender as a Bukkit task. run first asks the AliasConfig for an alias;
 * aliased commands have the alias put back as the first argument and go to a PlayerCommandRunner.
 * Player commands with a given prefix lose it and go out as a plugin channel message. Other player
 * commands run as the player, optionally with operator status for that call. Non-player senders go
 * through Bukkit.dispatchCommand. All fixed texts come from a table built once in the static
 * block.
 */
package com.welvinia.tokenenchant.command2;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.util.text.message.MessageSender;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitRunnable;

public class CommandDispatcher extends BukkitRunnable {
	/**
	 * Text table filled by the static block and read by index in run and sendChannelMessage.
	 */
	private static final String[] strings;
	static {
		String[] xORstrings = new String[11];
		java.util.Arrays.fill(xORstrings, "");
		int xORstringPos = 0;
		String xorStr = "";
		int xorStrLen = xorStr.length();
		int xorStrLenStop = 2;
		int xorKey = 30;
		boolean lastPart = false;
		int xorStrPos = -1;
		
		// Each pass skips one position, copies the next xorStrLenStop chars, transforms them and
		// stores the result in the next of the 11 slots.
		while (xorStrLen > 0) {
			++xorStrPos;
			char[] xORarr = xorStr.substring(xorStrPos, xorStrPos + xorStrLenStop).toCharArray();
			
			// each char is XORed with the part's key and a repeating 7-step mask
			for (int xORpos = 0; xORpos < xORarr.length; xORpos++) {
				int xorChar;
				switch (xORpos % 7) {
				case 0: xorChar = 67;break;
				case 1: xorChar = 81;break;
				case 2: xorChar = 41;break;
				case 3: xorChar = 10;break;
				case 4: xorChar = 81;break;
				case 5: xorChar = 26;break;
				default: xorChar = '@';
				}
				
				xORarr[xORpos] ^= xorKey ^ xorChar;
			}
			
			xORstrings[xORstringPos++] = new String(xORarr).intern();
			xorStrPos += xorStrLenStop;
			
			if (xorStrPos < xorStrLen) {
				// The char right after a segment holds the next segment's length; the ++ at the
				// top of the loop then steps past it.
				xorStrLenStop = xorStr.charAt(xorStrPos);
				continue;
			}
			
			if (lastPart)
				break;
			
			// switch to the second encoded part
			lastPart = true;
			xorStr = "";
			xorStrLen = xorStr.length();
			xorStrLenStop = 21;
			xorKey = 62;
			xorStrPos = -1;
		}
		strings = xORstrings;
	}
	
	private CommandSender sender;
	private String command;
	private AliasConfig filter;
	private TokenEnchant plugin;
	/**
	 * When true, a player who is not yet an operator is one only while performCommand runs.
	 */
	private boolean asOp;
	
	public CommandDispatcher(String command, CommandSender sender, TokenEnchant plugin, AliasConfig filter) {
		this(command, sender, plugin, filter, false);
	}
	
	public CommandDispatcher(String command, CommandSender sender, TokenEnchant plugin,
		AliasConfig filter, boolean asOp) {
		this.command = command;
		this.sender = sender;
		this.filter = filter;
		this.plugin = plugin;
		this.asOp = asOp;
	}
	
	@Override public void run() {
		String alias = filter.resolveAlias(this.command);
		String stripped;
		if (alias != null) {
			// Drops the alias and the space after it, so alias "te" and command "te add 5" give
			// "add 5"; a command that is exactly the alias gives "".
			stripped = this.command.length() > alias.length() ? this.command.substring(alias.length() + 1) : "";
		} else if (this.command.startsWith(strings[2]) && this.sender instanceof Player) {
			this.command = this.command.replaceFirst(strings[0], "");
			sendChannelMessage((Player)this.sender, this.command);
			return;
		} else if (this.sender instanceof Player) {
			// The earlier op status is kept so only players who were not operators are demoted
			// afterwards.
			boolean curOp = this.sender.isOp();
			if (this.asOp) {
				if (TokenEnchant.debug())
					TokenEnchant.LOGGER.info(strings[9] + this.sender.getName() + strings[10]);
				this.sender.setOp(this.asOp);
			}
			try {
				((Player)this.sender).performCommand(this.command);
			} finally {
				// Inside finally, the demotion also happens when performCommand throws.
				if (this.asOp && !curOp) {
					this.sender.setOp(false);
				}
			}
			return;
		} else {
			Bukkit.dispatchCommand(this.sender, this.command);
			return;
		}
		
		// Splitting "" would give one empty argument, so an empty string maps to no arguments.
		String[] args = stripped.length() > 0 ? stripped.split(" ") : new String[]{};
		
		// prepend alias
		String[] aliasedArgs = new String[args.length + 1];
		aliasedArgs[0] = alias;
		System.arraycopy(args, 0, aliasedArgs, 1, args.length);
		
		@SuppressWarnings("deprecation")
		PlayerCommandRunner commandRunner = new PlayerCommandRunner(aliasedArgs, this.plugin, this.filter, Bukkit.getPlayer(this.sender.getName()));
		commandRunner.run();
	}
	
	private void sendChannelMessage(final Player player, final String redirect) {
		String[] tmpArgs = this.command.split(" ");
		
		try {
			final Messenger messenger = Bukkit.getMessenger();
			if (!messenger.isOutgoingChannelRegistered(this.plugin, strings[5]))
				messenger.registerOutgoingPluginChannel(this.plugin, strings[1]);
			if (redirect.length() == 0) {
				MessageSender.send(player, strings[4], PluginConfig.messageFormat);
				return;
			}
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final DataOutputStream dataOut = new DataOutputStream(out);
			// The words are split from this.command after run removed the prefix; writeUTF stores
			// each one with a two-byte length ahead of it.
			for (String arg : tmpArgs) {
				dataOut.writeUTF(arg);
			}
			player.sendPluginMessage(this.plugin, strings[1], out.toByteArray());
			return;
		} catch (Exception e) {
			e.printStackTrace();
			MessageSender.send(player, strings[8], PluginConfig.messageFormat);
			TokenEnchant.LOGGER
					.warning(strings[7] + player.getName() + strings[3] + this.command + strings[6]);
		}
	}
}
