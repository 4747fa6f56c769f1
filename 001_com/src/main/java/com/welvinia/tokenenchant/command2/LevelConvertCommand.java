/*
 * Turns a player's experience levels into tokens. convertLevels checks access and picks how many
 * levels to spend. It then lets TokenListener.checkLevelRequirement decide whether to stop, and
 * otherwise lowers the level, deposits the tokens through TokenHandler and sends a formatted
 * message. Tab completion covers only the first argument. Fixed strings come from a static table
 * decoded at class load.
 */
package com.welvinia.tokenenchant.command2;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.addon.filecache.TokenHandler;
import com.welvinia.tokenenchant.listener.TokenListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

class LevelConvertCommand extends BaseTokenCommand {

    public LevelConvertCommand(TokenEnchant plugin, BaseCommand command) {
        super(plugin, command);
    }

    @Override
    protected String getUsage() {
        return messages[0].toLowerCase();
    }

    @Override
    protected String getSubCommandName() {
        return messages[5];
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (matchesCommand(command, args))
            return convertLevels(sender, args);
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Past the first argument the result is an empty list; without access it is null.
        if (checkSenderAccess(sender, true, false)) {
            List<String> l = new ArrayList<>();

            if (args.length == 1) {
                l = super.onTabComplete(sender, command, label, args);
            }
            Collections.sort(l);
            return l;
        }
        return null;
    }

    private boolean convertLevels(CommandSender sender, String[] args) {
        if (!checkAccess(sender, true))
            return true;
        // args includes the subcommand, so this branch only runs for an empty array.
        if (args.length < 1) {
            sender.sendMessage(plugin.getConf().formatUsage(messages[2], messages[3]));
            return true;
        }
        Player player = (Player) sender;
        int playerLvl = player.getLevel();
        // With no level argument the whole current level is converted. A negative value gets the
        // usage line, and a value above the current level is capped: at level 30 an argument of 50
        // converts 30.
        int requiredLvl = playerLvl;
        if (args.length > 1) {
            requiredLvl = Integer.parseInt(args[1]);
            if (requiredLvl < 0) {
                sender.sendMessage(plugin.getConf().formatUsage(messages[2], messages[3]));
                return true;
            }
            if (requiredLvl > playerLvl)
                requiredLvl = playerLvl;
        }
        // A true result ends the command with the level and the balance unchanged.
        if (TokenListener.checkLevelRequirement(player, requiredLvl, plugin)) {
            return true;
        } else {
            // Tokens are the spent levels divided by levels per token, and the new level subtracts
            // levelsPerToken * amount. For example, level 30 with argument 20 and 10 levels per
            // token gives 2 tokens and leaves level 10.
            double amount = requiredLvl
                    / plugin.getConf().getLevelsPerToken();
            double levelsPerToken = plugin.getConf().getLevelsPerToken();
            int newLvl = (int) (playerLvl - (levelsPerToken * amount));
            player.setLevel(newLvl);
            TokenHandler.getInstance().deposit(player, amount);
            String message = plugin.getConf().getMessage(messages[4]);
            message = plugin.getConf().formatAmount(message, amount);
            Config.sendMessage(player, messages[1], message);
        }
        return true;
    }

    /**
     * Six fixed strings used by index in this class, filled by the static block.
     */
    private static final String[] messages;

    static {
        String[] decoded = new String[6];
        // The second run writes from the index the first run returned.
        int count = decode(decoded, 0, "", 12, 69);
        decode(decoded, count, "", 15, 126);
        messages = decoded;
    }

    // Splits the data into length-prefixed chunks (the first length is passed in) and XOR-decodes each chunk.
    private static int decode(String[] target, int count, String data, int length, int key) {
        int pos = 0;
        // Chunks after the first carry their length in the char just before them, and the loop
        // stops once pos reaches the end of data.
        while (true) {
            char[] chars = data.substring(pos, pos + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // Each char is XORed with key ^ mask(i % 7), so the mask repeats every seven
                // positions.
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

    /**
     * Returns one of seven values mixed into the XOR key; decode only passes 0 to 6, so the
     * default case serves index 6.
     */
    private static int mask(int index) {
        switch (index) {
            case 0:
                return 7;
            case 1:
                return 65;
            case 2:
                return 31;
            case 3:
                return 66;
            case 4:
                return 82;
            case 5:
                return 17;
            default:
                return 119;
        }
    }

}
