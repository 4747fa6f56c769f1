/*
 * Implements a balance subcommand that reports a player's token count. onCommand passes suitable
 * argument counts to balance. balance finds the target OfflinePlayer from the sender or a typed
 * name and checks a permission before showing someone else's balance. It then sends a message
 * built from configured templates. Tab completion suggests player names for the second argument.
 * Message keys, permission nodes and log prefixes all come from strings7, which the static
 * initializer fills when the class is initialized, before any instance exists.
 */
package com.welvinia.tokenenchant.command2;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.annotations.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

class BalanceCommand extends BaseTokenCommand {

    public BalanceCommand(TokenEnchant plugin, Resources resources) {
        super(plugin, resources);
        resources.register(this);
    }

    @Override
    protected String getUsage() {
        return strings7[14].toLowerCase();
    }

    @Override
    protected String getSubCommandName() {
        return strings7[12];
    }

    @Override
    protected List<String> getAliases() {
        List<String> list = new ArrayList<>();
        list.add(strings7[10]);
        return list;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the sender asks for their own balance; balance handles a sender that
        // is not a player on its own path.
        if (args == null || args.length == 0) {
            return balance(sender, args);
        }
        // Two or more arguments go on only when matchesCommand accepts them; exactly one argument
        // ends here with false and does nothing.
        if (matchesCommand(command, args) && args.length > 1) {
            return balance(sender, args);
        }
        return false;
    }

    @Override
    public List<String> onTabComplete(final CommandSender sender, Command command, String label, String[] args) {
        // Senders that fail checkSenderAccess get null rather than a list.
        if(checkSenderAccess(sender, false, false)) {
            List<String> list = new ArrayList<>();
            if(args.length == 1) {
                list = super.onTabComplete(sender, command, label, args);
            } else if(args.length > 1 && matchesCommand(command, args)) {
                // Only the second argument gets suggestions: names from Config.getPlayerNames that
                // start with the typed text, ignoring case, so typing "al" keeps "Alex". Third and
                // later arguments get an empty list.
                switch(args.length) {
                    case 2:
                        StringUtil.copyPartialMatches(args[1], Config.getPlayerNames(), list);
                }
            }
            // Sorting happens in place, so the list from the base class must be mutable.
            Collections.sort(list);
            return list;
        }
        return null;
    }

    @Tag(value = "do_balance")
    private boolean balance(final CommandSender sender, final String[] args) {
        boolean debug = TokenEnchant.isDebugged(strings7[13]);

        // A failed access check returns true, so the caller sees the command as handled.
        if (!checkAccess(sender, false)) return true;
        OfflinePlayer op = null;

        // Zero arguments means the sender, two means the name in args[1], and one means args[0].
        // Any other count leaves op null and reaches the final else branch.
        switch (args.length) {
            case 0:
                if (sender instanceof Player) {
                    // Every Player is an OfflinePlayer, so this cast cannot fail.
                    op = (OfflinePlayer) sender;
                    break;
                } else {
                    Config conf = ConfigAccess.getConf();
                    String format = conf.getMessage(strings7[3]);
                    Config.sendMessage(sender, strings7[5], format);
                    return true;
                }
            case 2:
                // Viewing another player needs a permission. The name check uses case-sensitive
                // equals, so "steve" typed by "Steve" counts as another player.
                if (!args[1].equals(sender.getName()) && !sender.hasPermission(strings7[0])) {
                    Config conf = ConfigAccess.getConf();
                    String format = conf.getMessage(strings7[16]);
                    Config.sendMessage(sender, strings7[18], format);
                    return true;
                }
                op = Bukkit.getOfflinePlayer(args[1]);
                if (debug) TokenEnchant.LOGGER.info(strings7[4] + op);
                // A missing player gets a not-found template with the typed name put in place of
                // the placeholder.
                if (op == null) {
                    Config conf = ConfigAccess.getConf();
                    String format = conf.getMessage(strings7[6]).replace(strings7[15], args[1]);
                    Config.sendMessage(sender, strings7[6], format);
                    return true;
                }
                break;
            case 1:
                if (!args[0].equals(sender.getName()) && !sender.hasPermission(strings7[7])) {
                    Config conf = ConfigAccess.getConf();
                    String format = conf.getMessage(strings7[8]);
                    Config.sendMessage(sender, strings7[17], format);
                    return true;
                }
                op = Bukkit.getOfflinePlayer(args[0]);
                if (debug) TokenEnchant.LOGGER.info(strings7[20] + op);
                if (op == null) {
                    Config conf = ConfigAccess.getConf();
                    String format = conf.getMessage(strings7[1]).replace(strings7[19], args[0]);
                    Config.sendMessage(sender, strings7[6], format);
                    return true;
                }
                break;
            default:
                break;
        }
        // Every early null case has already returned, so op is null here only for argument counts
        // other than zero, one or two.
        if (op != null) {
            double tokens = ConfigAccess.getTokens(op);
            if (debug) {
                TokenEnchant.LOGGER.info(strings7[4] + op);
                TokenEnchant.LOGGER.info(strings7[21] + tokens);
            }
            // One template is used when the target is the sender and another otherwise. The name
            // is substituted before formatTokens fills in the amount.
            final String you = op.equals(sender) ? strings7[11] : strings7[2];
            String format = ConfigAccess.getConf().getMessage(you).replace(strings7[15], op.getName());
            format = ConfigAccess.getConf().formatTokens(format, tokens);
            Config.sendMessage(sender, strings7[9], format);
        } else {
            Config conf = ConfigAccess.getConf();
            String format = conf.getMessage(strings7[5]);
            Config.sendMessage(sender, strings7[5], format);
        }
        return true;
    }

    /**
     * Assigned once in the static initializer; callers read entries by fixed index from 0 to 21.
     */
    private static final String[] strings7;

    static {
        // Two blocks of length-prefixed chunks, each chunk XOR-ed with its block key and a 7-step mask
        String[] decoded = new String[22];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // The first chunk has a fixed length; each later length is read from the character just
        // before its chunk.
        int chunkLength = 26;
        int key = 9;
        int pos = 0;
        boolean secondBlock = false;
        while (true) {
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 51;
                        break;
                    case 1:
                        mask = 96;
                        break;
                    case 2:
                        mask = 72;
                        break;
                    case 3:
                        mask = 14;
                        break;
                    case 4:
                        mask = 28;
                        break;
                    case 5:
                        mask = 14;
                        break;
                    default:
                        mask = 103;
                        break;
                }
                // Each character is XOR-ed with key ^ mask, and the mask repeats every 7
                // positions. In the first block at j = 0 this is 9 ^ 51 = 58.
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            // If data remains, the character at pos gives the next chunk length, and pos++ steps
            // past it.
            if (pos < dataLength) {
                chunkLength = data.charAt(pos);
                pos++;
                continue;
            }
            // After the first block, the loop restarts on the second block with key 45 and a first
            // length of 9. After the second block it stops.
            if (secondBlock) {
                break;
            }
            secondBlock = true;
            data = "";
            dataLength = data.length();
            chunkLength = 9;
            key = 45;
            pos = 0;
        }
        strings7 = decoded;
        // Runs at class initialization, after strings7 is assigned.
        TokenEnchant.registerDebugKeys(BalanceCommand.class);
    }
}
