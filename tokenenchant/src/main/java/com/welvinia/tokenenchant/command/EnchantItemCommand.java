/*
 * Enchants the item a player holds, for the sender or for a named online player. The arguments are
 * read by position with an optional player name first: when args[1] names an online player, the
 * enchant is args[2] and the level args[3]; otherwise the sender is the target, the enchant is
 * args[1] and the level args[2]. ItemEnchanter does the actual enchanting and cost handling; a
 * non-null result replaces the target's held item. Tab completion lists only the EnchantHandler
 * names whose canEnchantItem accepts the sender's held item. Permission nodes and message keys
 * come from the messages table, which the static initializer fills once.
 */
package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.EnchantHandler;
import com.welvinia.tokenenchant.listener.ItemEnchanter;
import com.welvinia.tokenenchant.playerdata.PlayerItems;
import com.welvinia.tokenenchant.registry.EnchantRegistry;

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

class EnchantItemCommand extends BaseCommand {
    /**
     * Ten entries holding permission nodes, message keys and a placeholder, written only by the
     * static initializer.
     */
    private static final String[] messages;

    // Decodes the obfuscated string table: the first block with key 26, the second with key 81
    static {
        // Pre-filled so unread slots are empty strings rather than null.
        String[] decoded = new String[10];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // The first segment of each block is 20 chars long; each later segment's length is the
        // char just before it.
        char segmentLength = '\u0014';
        int pos = -1;
        int key = 26;
        boolean secondBlock = false;
        while (dataLength > 0) {
            pos++;
            char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 69;
                        break;
                    case 1:
                        mask = 103;
                        break;
                    case 2:
                        mask = 95;
                        break;
                    case 3:
                        mask = 98;
                        break;
                    case 4:
                        mask = 96;
                        break;
                    case 5:
                        mask = 33;
                        break;
                    default:
                        mask = 81;
                        break;
                }
                // With key 26, position 0 is XORed with 26 ^ 69 = 95; the mask repeats every seven
                // positions and the key changes to 81 for the second block.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            pos += segmentLength;
            // More data left means this char is the next segment's length, and pos++ at the loop
            // top skips it.
            if (pos < dataLength) {
                segmentLength = data.charAt(pos);
                continue;
            }
            // The end of the second block ends decoding; the end of the first restarts on the
            // second block with key 81.
            if (secondBlock) {
                break;
            }
            secondBlock = true;
            data = "";
            dataLength = "".length();
            segmentLength = '\u0014';
            pos = -1;
            key = 81;
        }
        messages = decoded;
    }
    
    public EnchantItemCommand(TokenEnchant plugin, RootCommand parent) {
        super(plugin, parent);
    }
    
    @Override
    protected String getParentCommandName() {
        return messages[1].toLowerCase();
    }
    
    @Override
    protected String getLabel() {
        return messages[2];
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label,
            String[] args) {
        // Arguments that do not name this subcommand return false before any permission check.
        return matchesCommand(command, args) ? enchantHeldItem(sender, args) : false;
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
            String label, String[] args) {
        // Players need the permission at index 8; console and remote console are always allowed;
        // others get null.
        if(sender instanceof Player && sender.hasPermission(messages[8])
                || sender instanceof ConsoleCommandSender
                || sender instanceof RemoteConsoleCommandSender) {
            List<String> completions = new ArrayList<>();
            if(args.length == 1) {
                completions = super.onTabComplete(sender, command, label, args);
            } else if(args.length > 1 && matchesCommand(command, args)) {
                String partial;
                ItemStack item = null;
                // Only the two-argument case reads the held item, and only for a player sender.
                // With three arguments item stays null, so the only suggestion is the fixed entry
                // at index 3. Four or more arguments return an empty, unsorted list.
                switch(args.length) {
                    case 2:
                        if(sender instanceof Player) {
                            item = PlayerItems
                                    .getHeldItem((Player)sender);
                        }
                        partial = args[1];
                        break;
                    case 3:
                        partial = args[1];
                        break;
                    default:
                        return completions;
                }
                // Limit suggestions to only compatible items
                List<String> possible = new ArrayList<>();
                // A console sender or an empty hand gives no enchant names, because item stays
                // null.
                if(item != null) {
                    for(EnchantHandler handler : EnchantRegistry.getHandlers()) {
                        if(handler.canEnchantItem(item)) {
                            possible.add(handler.getName());
                        }
                    }
                }
                StringUtil.copyPartialMatches(partial, possible, completions);
                if(args.length == 3) {
                    completions.add(messages[3]);
                }
            }
            Collections.sort(completions);
            return completions;
        }
        return null;
    }
    
    private boolean enchantHeldItem(CommandSender sender, String[] args) {
        // The same three sender kinds as tab completion, but players are checked against the
        // permission at index 0.
        boolean permitted = sender instanceof Player && sender.hasPermission(messages[0])
                || sender instanceof ConsoleCommandSender
                || sender instanceof RemoteConsoleCommandSender;
        if(!permitted) {
            return false;
        }
        // Two arguments are the minimum: the subcommand and an enchant name.
        if(args.length < 2) {
            sender.sendMessage(
                    plugin.getConf().getTranslatedString(messages[5], messages[7]));
            return true;
        }
        Player target = null;
        String rawEnchant = null;
        // -1 remains when no level argument is read, which happens with two arguments or three
        // with a player name, and is passed to enchantItem as is.
        int amount = -1;
        int cost = parseNumericArg(args);
        boolean addToCurrentLevel = false;
        // args[1] is first tried as an online player name. For example "enchant Steve sharpness 5"
        // with Steve online targets Steve at level 5, while "enchant sharpness 5" targets the
        // sender at level 5. Any count above five matches no case and ends with false.
        switch(args.length) {
            case 2:
                // A console sender with two arguments has no target, so the method returns false.
                target = sender instanceof Player ? (Player) sender : null;
                rawEnchant = args[1].replaceAll("", " ");
                break;
            case 3:
                target = getTargetPlayer(sender, args[1], false);
                if(target == null) {
                    target = sender instanceof Player ? (Player) sender : null;
                    rawEnchant = args[1].replaceAll("", " ");
                    amount = parseIntArg(args, 2);
                    // The level argument also decides addToCurrentLevel, through hasArgPrefix on
                    // the same index.
                    addToCurrentLevel = hasArgPrefix(args, 2);
                } else {
                    rawEnchant = args[2].replaceAll("", " ");
                }
                break;
            case 4:
                target = getTargetPlayer(sender, args[1], false);
                if(target == null) {
                    target = sender instanceof Player ? (Player) sender : null;
                    rawEnchant = args[1].replaceAll("", " ");
                    amount = parseIntArg(args, 2);
                    addToCurrentLevel = hasArgPrefix(args, 2);
                } else {
                    rawEnchant = args[2].replaceAll("", " ");
                    amount = parseIntArg(args, 3);
                    addToCurrentLevel = hasArgPrefix(args, 3);
                }
                break;
            case 5:
                // The fifth argument is read here only through parseNumericArg, which sees the
                // whole array.
                target = getTargetPlayer(sender, args[1], false);
                if(target == null) {
                    target = sender instanceof Player ? (Player) sender : null;
                    rawEnchant = args[1].replaceAll("", " ");
                    amount = parseIntArg(args, 2);
                    addToCurrentLevel = hasArgPrefix(args, 2);
                } else {
                    rawEnchant = args[2].replaceAll("", " ");
                    amount = parseIntArg(args, 3);
                    addToCurrentLevel = hasArgPrefix(args, 3);
                }
                break;
        }
        // A null target, such as the console without a player name, returns false without a
        // message.
        if(target != null) {
            ItemStack item = PlayerItems.getHeldItem(target);
            ItemStack enchantedItem = ItemEnchanter.getInstance().enchantItem(target,
                    item, rawEnchant, amount, addToCurrentLevel, cost, true);
            // A null result means enchantItem made no change, and the command returns false.
            if(enchantedItem != null) {
                target.setItemInHand(enchantedItem);
                // updateInventory resends the inventory so the client shows the new item at once.
                target.updateInventory();
                return true;
            }
        }
        return false;
    }
    
    /**
     * Finds an online player by name; every call in this class passes notifyOffline as false, so
     * the offline message branch is not reached from here.
     */
    private Player getTargetPlayer(CommandSender sender, String playerName,
            boolean notifyOffline) {
        Player found = null;
        OfflinePlayer play = Bukkit.getOfflinePlayer(playerName);
        if(!play.isOnline() && notifyOffline) {
            PluginConfig conf = plugin.getConf();
            String template = conf.getMessage(messages[9]);
            String message = template.replace(messages[4], "" + play.getName());
            PluginConfig.sendMessage(sender, messages[6], message);
            return found;
        }
        // getPlayer gives null for an offline player, which the callers take to mean args[1] is
        // not a player name.
        found = play.getPlayer();
        return found;
    }
}
