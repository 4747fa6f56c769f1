/*
 * Handles a give-style subcommand that enchants an item for the sender or a named online player.
 * onCommand checks that the command matches, then giveItem checks permissions, picks the target
 * player and level, and asks EnchantManager.tryEnchant to build the item. The item it starts from
 * comes from Cheques.ChequeFinder.find. Text, permission nodes and message keys come from the
 * static strings table by index. When EnchantCommand.getTag() is non-null, giving, permission
 * checks and tab completion are all skipped or cut short.
 */
package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.common.util.Cheques;
import com.welvinia.tokenenchant.common.util.Messenger2;
import com.welvinia.tokenenchant.listeners.EnchantManager;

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

class GiveCommand extends TabCommand {
    
    /**
     * Eleven decoded entries, read only by fixed index: some go to hasPermission, some to
     * getMessage, and entry 0 is replaced by a player name.
     */
    private static final String[] strings;

    // Decodes the packed, XOR-encrypted string table (length-prefixed chunks, two parts).
    static {
        final String[] decoded = new String[11];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // Only the first chunk length of each part is set here; each later length is the character
        // that follows the chunk before it.
        char chunkLength = '\b';
        int position = -1;
        int seed = 66;
        boolean secondPart = false;
        while (true) {
            // Position starts at -1, and this increment moves past the length character that
            // precedes each chunk.
            position++;
            final char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                // The key cycles with period 7 over the chunk's characters, and each one is XORed
                // with seed ^ key, so the two parts differ only by their seed (66, then 107).
                switch (index % 7) {
                    case 0:
                        key = 107;
                        break;
                    case 1:
                        key = 92;
                        break;
                    case 2:
                        key = 83;
                        break;
                    case 3:
                        key = 105;
                        break;
                    case 4:
                        key = 35;
                        break;
                    case 5:
                        key = 118;
                        break;
                    default:
                        key = 1;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ key));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            // Once the second part's chunks are used up the loop ends; before that, the state
            // resets to start the second part.
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0019';
            position = -1;
            seed = 107;
            secondPart = true;
        }
        strings = decoded;
    }
    
    public GiveCommand(final TokenEnchant tokenEnchant, final EnchantCommand enchantCommand) {
        super(tokenEnchant, enchantCommand);
    }
    
    @Override
    protected String getName2() {
        // The command name is entry 6 lower-cased, so a match does not depend on the case of that
        // entry.
        return GiveCommand.strings[6].toLowerCase();
    }
    
    @Override
    protected String getUsage() {
        return GiveCommand.strings[3];
    }
    
    @Override
    public boolean onCommand(final CommandSender commandSender, final Command command, final String s, final String[] array) {
        // With a tag set, this only reports whether the command matched and gives nothing.
        final String tag = EnchantCommand.getTag();
        final boolean matches = this.matchesCommand(command, array);
        if (tag != null) {
            return matches;
        }
        if (!matches) {
            return false;
        }
        return this.giveItem(commandSender, array);
    }
    
    @Override
    public List<String> onTabComplete(final CommandSender commandSender, final Command command, final String parent, final String[] array) {
        final String tag = EnchantCommand.getTag();
        boolean allowed = commandSender instanceof Player;
        // Without a tag, players need the entry-8 permission, and console or remote console
        // senders are always allowed; with a tag, only players are allowed.
        if (tag == null) {
            if (allowed) {
                allowed = commandSender.hasPermission(GiveCommand.strings[8]);
            }
            if (!allowed) {
                allowed = commandSender instanceof ConsoleCommandSender || commandSender instanceof RemoteConsoleCommandSender;
            }
        }
        if (!allowed) {
            // A null result lets Bukkit fall back to its default completions.
            return null;
        }
        List<String> list = new ArrayList<String>();
        if (tag != null) {
            return list;
        }
        // Only the first argument is completed, by the superclass; later positions get an empty
        // sorted list.
        if (array.length == 1) {
            list = super.onTabComplete(commandSender, command, parent, array);
        }
        Collections.sort(list);
        return list;
    }
    
    private boolean giveItem(final CommandSender commandSender, final String[] array) {
        final String tag = EnchantCommand.getTag();
        if (tag == null) {
            // Giving uses entry 7, a different permission from tab completion.
            boolean allowed = commandSender instanceof Player && commandSender.hasPermission(GiveCommand.strings[7]);
            if (!allowed) {
                allowed = commandSender instanceof ConsoleCommandSender || commandSender instanceof RemoteConsoleCommandSender;
            }
            if (!allowed) {
                return false;
            }
            // Returning true after sending the message stops Bukkit from also printing the command
            // usage.
            if (array.length < 1) {
                commandSender.sendMessage(this.plugin.getConf().formatMessage(GiveCommand.strings[2], GiveCommand.strings[1]));
                return true;
            }
        }
        final Player player = commandSender instanceof Player ? (Player) commandSender : null;
        Player player2 = player;
        int level;
        if (tag != null) {
            // With a tag, the level is the argument count rather than a parsed value.
            level = array.length;
        } else {
            if (array.length > 1) {
                final OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(array[1]);
                // Naming a player other than oneself needs the entry-9 permission; a missing or
                // empty denial message means the command ends silently.
                if (player != null && !player.getUniqueId().equals(offlinePlayer.getUniqueId()) && !player.hasPermission(GiveCommand.strings[9])) {
                    final String message = this.plugin.getConf().getMessage(GiveCommand.strings[10]);
                    if (message == null || message.isEmpty()) {
                        return true;
                    }
                    Messenger2.MessageSender.send(commandSender, message, Config.MESSAGE_MODE);
                    return true;
                }
                if (!offlinePlayer.isOnline()) {
                    final Config conf = this.plugin.getConf();
                    // The offline player's name is concatenated with "" so that a null name
                    // becomes the text "null" instead of failing.
                    final String replace = conf.getMessage(GiveCommand.strings[5]).replace(GiveCommand.strings[0], "" + offlinePlayer.getName());
                    Config.sendMessage(commandSender, GiveCommand.strings[4], replace);
                    return true;
                }
                player2 = offlinePlayer.getPlayer();
            }
            level = this.parseLevel(array);
        }
        // The target's found item and the level are passed in; a null result, when no tag is set,
        // ends the command without touching the hand.
        final ItemStack fromHand = EnchantManager.getInstance().tryEnchant(player2, Cheques.ChequeFinder.find(player2), level);
        if (tag == null) {
            if (fromHand == null) {
                return true;
            }
            // The enchanted stack replaces whatever the target holds in hand.
            player2.setItemInHand(fromHand);
        }
        // The client is told to refresh its inventory so that the changed hand item shows.
        player2.updateInventory();
        return true;
    }
}
