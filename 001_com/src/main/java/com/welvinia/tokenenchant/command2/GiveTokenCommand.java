/*
 * Gives token items to an online player and reports the result. onCommand passes matching calls to
 * giveTokens, which checks access, works out the receiver and the amount from the arguments, and
 * adds a copy of the configured token item with that stack size to the receiver's inventory. A
 * message goes out through Config.sendMessage unless hasFlag finds the silent flag. Every fixed
 * string comes from the static messages table, which decode fills once when the class loads.
 */
package com.welvinia.tokenenchant.command2;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;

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

class GiveTokenCommand extends BaseTokenCommand {

    public GiveTokenCommand(TokenEnchant plugin, BaseCommand command) {
        super(plugin, command);
    }

    @Override
    protected String getUsage() {
        return messages[5].toLowerCase();
    }

    @Override
    protected String getSubCommandName() {
        return messages[3];
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A false result for non-matching arguments leaves them to other handlers; once matched,
        // giveTokens returns true on every path.
        if (matchesCommand(command, args))
            return giveTokens(sender, args);
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Without access the method returns null, which Bukkit treats as its default player-name
        // completion; with access the list is sorted even when empty.
        if (checkSenderAccess(sender, false, false)) {
            List<String> l = new ArrayList<>();

            if (args.length == 1) {
                l = super.onTabComplete(sender, command, label, args);
            } else if (args.length > 1 && matchesCommand(command, args)) {
                switch (args.length) {
                    case 2: // Player name
                        // The second argument is completed from Config.getPlayerNames, keeping the
                        // names that start with the typed text, ignoring case.
                        StringUtil.copyPartialMatches(args[1], Config.getPlayerNames(), l);
                        break;
                    case 3: // Amount
                        // A single empty entry keeps the list non-null, so no names are proposed
                        // for the amount.
                        l.add("");
                        break;
                }
            }
            Collections.sort(l);
            return l;
        }
        return null;
    }

    private boolean giveTokens(CommandSender sender, String[] args) {
        if (!checkAccess(sender, false))
            return true;
        else if (args.length < 2) {
            // Only the subcommand was given, so the usage line is sent and the call still counts
            // as handled.
            sender.sendMessage(plugin.getConf().formatUsage(messages[6], messages[4]));
            return true;
        } else {
            OfflinePlayer player = null;
            int amount = 0;
            // A silent call still delivers the items but suppresses both the success and the
            // failure message.
            boolean silent = hasFlag(args);

            // A player sender is the default receiver; for a console sender the receiver stays
            // null unless a name argument is given.
            if (!(sender instanceof ConsoleCommandSender
                    || sender instanceof RemoteConsoleCommandSender)) {
                player = (OfflinePlayer) sender;
            }

            // With two arguments the second is the sender's own amount, so {sub, "5"} gives the
            // sender 5; with three, the second names the receiver and the third is the amount. Any
            // amount that does not parse becomes 0.
            if (args.length == 2) {
                try {
                    amount = Integer.parseInt(args[1]);
                } catch (Exception ex) {
                    amount = 0;
                }
            } else {
                player = Bukkit.getOfflinePlayer(args[1]);
                try {
                    amount = Integer.parseInt(args[2]);
                } catch (Exception ex) {
                    amount = 0;
                }
            }

            // The cast to Player relies on isOnline having been true.
            if (player != null && player.isOnline()) {
                Player onlinePlayer = (Player) player;
                ItemStack tokens = new ItemStack(plugin.getConf()
                        .getTokenItem());
                tokens.setAmount(amount);
                onlinePlayer.getInventory().addItem(tokens);
                if (!silent) {
                    // Text matching table entries 9 and 8 in the configured message is replaced by
                    // the amount and the receiver's name.
                    String message = plugin.getConf().getMessage(messages[0])
                            .replace(messages[9], amount + "")
                            .replace(messages[8], "" + player.getName());

                    Config.sendMessage(sender, messages[7], message);
                }
                return true;
            } else if (!silent) {
                String message = plugin.getConf().getMessage(messages[2])
                        .replace(messages[1], "" + (player == null ? messages[11] : player.getName()));
                Config.sendMessage(sender, messages[10], message);
            }
        }
        return true;
    }

    private static final String[] messages;

    static {
        String[] decoded = new String[12];
        // The second call starts at the index the first one returns, so both runs fill one 12-slot
        // array in order.
        int count = decode(decoded, 0, "", 15, 122);
        decode(decoded, count, "", 13, 17);
        messages = decoded;
    }

    // Splits the data into length-prefixed chunks (the first length is passed in) and XOR-decodes each chunk.
    private static int decode(String[] target, int count, String data, int length, int key) {
        int pos = 0;
        // After the first chunk, each chunk is preceded by one char whose code is its length; the
        // loop returns once pos reaches the end of data.
        while (true) {
            char[] chars = data.substring(pos, pos + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // The XOR key changes with position as key ^ mask(i % 7), so index 8 uses mask(1),
                // the same as index 1.
                chars[i] = (char) (chars[i] ^ (key ^ mask(i % 7)));
            }
            target[count++] = new String(chars).intern();
            pos += length;
            if (pos >= data.length()) {
                return count;
            }
            length = data.charAt(pos++);
        }
    }

    private static int mask(int index) {
        switch (index) {
            case 0:
                return 121;
            case 1:
                return 24;
            case 2:
                return 12;
            case 3:
                return 26;
            case 4:
                return 70;
            case 5:
                return 3;
            default:
                return 17;
        }
    }

}
