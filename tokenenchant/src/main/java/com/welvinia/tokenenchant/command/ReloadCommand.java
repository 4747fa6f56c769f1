/*
 * Handles a subcommand under the root command that reloads the plugin configuration and confirms
 * it in aqua text to the sender. Its label, parent name, two permission names and reply message
 * come from the labels array that the static block fills in once. Both command handling and tab
 * completion check that the sender is a player holding the matching permission, or the console.
 * RootCommand.isActive and RootCommand.isPassive switch these methods between returning early and
 * doing the full work.
 */
package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.TokenEnchant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

class ReloadCommand extends BaseCommand {
	/**
	 * Index 0 is the reply message, 1 the label, 2 and 4 the permission names for reload and tab
	 * completion, and 3 the parent command name.
	 */
	private static final String[] labels;
	
	// Decodes the encoded string table into labels.
	static {
		String[] decoded = new String[5];
		java.util.Arrays.fill(decoded, "");
		int index = 0;
		String source = "";
		int sourceLength = ""
				.length();
		char chunkLength = '0';
		int offset = -1;
		// Each pass takes a chunk whose length is given by the char before it and XORs its chars
		// in place with the key combined with a salt picked by position mod 7. It then interns the
		// result and stores it at the next index of decoded.
		outer: while (sourceLength > 0) {
			int key = 78;
			offset++;
			String chunk = source.substring(offset, offset + chunkLength);
			int mode = -1;
			while (true) {
				int currentMode = mode;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int pos = 0;
				int limit = charCount;
				char[] buffer = chars;
				int mask = key;
				int state;
				if (charCount <= 1) {
					state = 0;
				} else {
					state = 1;
				}
				while (true) {
					if (state != 0) {
						if (limit <= pos) {
							String value = new String(buffer).intern();
							switch (currentMode) {
								case 0:
									decoded[index++] = value;
									// The chunk length is held as a char, so its code value sets
									// how many chars the next chunk takes.
									if ((offset += chunkLength) < sourceLength) {
										chunkLength = source.charAt(offset);
										break;
									}
									break outer;
								default:
									decoded[index++] = value;
									if ((offset += chunkLength) < sourceLength) {
										chunkLength = source.charAt(offset);
										continue outer;
									}
									// After the first source runs out, decoding starts again with
									// key 25 in mode 0, which leaves the outer loop once that
									// source is used up.
									source = "";
									sourceLength = ""
											.length();
									chunkLength = '\f';
									offset = -1;
									break;
							}
							key = 25;
							offset++;
							chunk = source.substring(offset, offset + chunkLength);
							mode = 0;
							break;
						}
						state = 0;
						continue;
					}
					int xorMask = mask;
					char[] target = buffer;
					int at = pos;
					while (true) {
						char ch = target[at];
						int salt;
						switch (pos % 7) {
							case 0:
								salt = 14;
								break;
							case 1:
								salt = 70;
								break;
							case 2:
								salt = 121;
								break;
							case 3:
								salt = 59;
								break;
							case 4:
								salt = 24;
								break;
							case 5:
								salt = 108;
								break;
							default:
								salt = 108;
								break;
						}
						// At position 0 with key 78 the combined mask is 78 ^ 14 = 64.
						target[at] = (char) (ch ^ (xorMask ^ salt));
						pos++;
						if (mask != 0) {
							state = 1;
							break;
						}
						xorMask = mask;
						target = buffer;
						at = mask;
					}
				}
			}
		}
		labels = decoded;
	}
	
	public ReloadCommand(TokenEnchant plugin, RootCommand parentCommand) {
		super(plugin, parentCommand);
	}
	
	@Override
	protected String getParentCommandName() {
		return labels[3].toLowerCase();
	}
	
	@Override
	protected String getLabel() {
		return labels[1];
	}
	
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// When this flag is set, only the match result is returned and nothing is reloaded.
		boolean flag = RootCommand.isActive();
		try {
			boolean matched = matchesCommand(command, args);
			if (flag) {
				return matched;
			}
			if (!matched) {
				return false;
			}
			return reloadConfig(sender, args);
		} catch (RuntimeException error) {
			throw handleException(error);
		}
	}
	
	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
		boolean flag = RootCommand.isPassive();
		boolean allowed;
		try {
			allowed = sender instanceof Player;
			if (flag) {
				if (allowed) {
					allowed = CommandUtil.hasPerm(sender, labels[4].toLowerCase());
				}
				if (!allowed) {
					allowed = sender instanceof ConsoleCommandSender;
				}
			}
		} catch (RuntimeException error) {
			throw handleException(error);
		}
		if (!allowed) {
			// Returning null lets Bukkit fall back to its default completion.
			return null;
		}
		List<String> list = new ArrayList<>();
		// With the flag unset, a sender who passed the player check gets no suggestions.
		if (!flag) {
			return list;
		}
		// Only the first argument gets suggestions; for any other count the empty list is sorted
		// and returned.
		if (args.length == 1) {
			list = super.onTabComplete(sender, command, label, args);
		}
		Collections.sort(list);
		return list;
	}
	
	private boolean reloadConfig(CommandSender sender, String[] args) {
		boolean flag = RootCommand.isActive();
		try {
			boolean allowed = sender instanceof Player;
			if (flag) {
				// With the flag set, the result is just whether the sender is a player.
				return allowed;
			}
			if (allowed) {
				allowed = CommandUtil.hasPerm(sender, labels[2].toLowerCase());
			}
			if (!allowed) {
				allowed = sender instanceof ConsoleCommandSender;
			}
			if (!allowed) {
				return false;
			}
			// The reload runs before the confirmation, so a failure in it propagates and no
			// message is sent.
			plugin.getConf().reload();
			sender.sendMessage(ChatColor.AQUA + labels[0]);
			return true;
		} catch (RuntimeException error) {
			throw handleException(error);
		}
	}
	
	/**
	 * Returns the exception unchanged so callers can write throw handleException(error).
	 */
	private static RuntimeException handleException(RuntimeException error) {
		return error;
	}
}
