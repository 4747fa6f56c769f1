/*
 * Dispatches three commands, each picked by comparing the invoked name, ignoring case, with an
 * entry of the messages table: a reload of plugin config and alias registry, a player-only command
 * that swaps its first word for a registered alias and runs it, and a message relay to one player,
 * back to the sender, or to everyone. All user-facing text, permission nodes and command names are
 * read from that table by fixed index.
 */
package com.welvinia.tokenenchant.command2;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.util.text.message.MessageSender;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class TokenEnchantCommand implements CommandExecutor
{
	private TokenEnchant plugin;
	/**
	 * Shared with each PlayerCommandRunner so the runner sees the same aliases that the lookup
	 * used.
	 */
	private AliasConfig registry;

	public TokenEnchantCommand(TokenEnchant plugin, AliasConfig registry)
	{
		this.plugin = plugin;
		this.registry = registry;
	}

    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
    {
        if(cmd.getName().equalsIgnoreCase(messages[7]))
        {
            if(!sender.hasPermission(messages[3]))
            {
            	MessageSender.send(sender, messages[6], PluginConfig.messagePrefix);
                return true;
            }

            // The plugin config is reloaded before the registry, so the registry reads fresh
            // config values.
            plugin.reloadConfig();
            registry.reload();
            
            sender.sendMessage(messages[9]);
            
            return true;
        }
        
        if(cmd.getName().equalsIgnoreCase(messages[0]))
        {
            if(!sender.hasPermission(messages[11]))
            {
            	MessageSender.send(sender, messages[12], PluginConfig.messagePrefix);
                return true;
            }

            // The console is rejected because the runner is handed the Player found by the
            // sender's name, which a console does not have.
            if(sender.equals(Bukkit.getConsoleSender()))
            {
            	MessageSender.send(sender, messages[13], PluginConfig.messagePrefix);
                return true;
            }

            if(args.length == 0)
            {            	
            	MessageSender.send(sender, messages[17], PluginConfig.messagePrefix);
                return true;
            }

            String rawCmd = "";
            for(int x = 0; x < args.length; x++)
            {
                rawCmd+=args[x];
                if(x != args.length - 1)
                {
                    rawCmd+=" ";
                }
            }

            // The joined line is split again on single spaces, so args ["home","set"] give "home
            // set" and then ["home","set"], and the first token becomes the alias lookup key.
            String[] split = rawCmd.split(" ");
            String commandname = split[0];

            if(commandname.startsWith(""))
            {
                commandname = commandname.replaceFirst("", "");
            }

            if(commandname.startsWith(""))
            {
            	MessageSender.send(sender, messages[18], PluginConfig.messagePrefix);
                return true;
            }

            String alias = registry.getAlias(commandname);
            
            // A null alias means the name is unknown, and the error names the word the player
            // typed.
            if(alias == null)
            {
            	MessageSender.send(sender, messages[16] + commandname + messages[10], PluginConfig.messagePrefix);
                return true;
            }

            // Only the first token is replaced; the remaining tokens pass to the runner unchanged,
            // and run() is called directly on this thread.
            split[0] = alias;
            new PlayerCommandRunner(split, plugin, registry, Bukkit.getPlayer(sender.getName())).run();
            return true;
        }

        if(cmd.getName().equalsIgnoreCase(messages[14]) || cmd.getName().equalsIgnoreCase(messages[8]))
        {
            // Without permission the command ends silently, with no reply to the sender.
            if(!sender.hasPermission(messages[19]))
            {
                return true;
            }

            if(args.length == 0)
            {
                plugin.getLogger().warning(messages[1]);
                return true;
            }

            // At least two args are needed: args[0] picks the recipient and the rest form the
            // text, so missing parts are only logged as warnings.
            if(args.length == 1)
            {
                plugin.getLogger().warning(messages[4]);
                return true;
            }

            String message = "";

            for(int x = 1; x < args.length; x++)
            {
                message+=args[x];

                if(x != args.length - 1)
                {
                    message+=" ";
                }
            }

            // replaceAll treats its first argument as a regular expression, so these table entries
            // are patterns, not literal text.
            message = message.replaceAll(messages[15], messages[5]);
            message = message.replaceAll("", "");
            message = message.replaceAll(messages[2], "");

            if(args[0].equalsIgnoreCase(""))
            {
                Bukkit.broadcastMessage(message);
                return true;
            }

            CommandSender target = Bukkit.getPlayer(args[0]);

            // When no online player matches args[0], the message goes back to the sender.
            MessageSender.send(target != null ? target : sender, message, PluginConfig.messagePrefix);
            return true;
        }
        // Returning false lets Bukkit reply with the command's usage text.
        return false;
    }

	/**
	 * Indices used in onCommand are fixed positions, so the order of decoded entries must not
	 * change.
	 */
	private static final String[] messages;

	// Decodes the message table: each block holds length-prefixed parts, XOR-ed with a block key and a 7-entry mask
	static
	{
		// All 20 slots start as empty strings, so an entry that no block fills is never null.
		String[] decoded = new String[20];
		java.util.Arrays.fill(decoded, "");
		int count = 0;
		String data = "";
		int length = data.length();
		int partLength = 18;
		int key = 73;
		int offset = -1;
		boolean secondBlock = false;
		while(length > 0)
		{
			offset++;
			char[] chars = data.substring(offset, offset + partLength).toCharArray();
			int index = 0;
			do
			{
				int mask;
				switch(index % 7)
				{
				case 0:
					mask = 125;
					break;
				case 1:
					mask = 60;
					break;
				case 2:
					mask = 103;
					break;
				case 3:
					mask = 27;
					break;
				case 4:
					mask = 115;
					break;
				case 5:
					mask = 100;
					break;
				default:
					mask = 11;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			}
			while(index < chars.length);
			decoded[count++] = new String(chars).intern();
			// After each part the next char holds the next part's length, and the increment at the
			// top of the loop steps past it.
			if((offset += partLength) < length)
			{
				partLength = data.charAt(offset);
				continue;
			}
			// Exactly two blocks are read; the second restarts with its own data, first-part
			// length and key.
			if(secondBlock)
			{
				break;
			}
			secondBlock = true;
			data = "";
			length = data.length();
			partLength = 37;
			key = 5;
			offset = -1;
		}
		messages = decoded;
	}
}
