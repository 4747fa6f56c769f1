/*
 * Handles a config subcommand beneath EnchantCommand: once matchesCommand accepts the input, it
 * has the plugin's configuration object show its info and then sends the sender a confirmation
 * line. Labels are restored once into a static table and read by index: slot 0 is the tab-complete
 * permission, 1 the confirmation text, 2 the run permission, 3 the subcommand name and 4 the
 * usage. Players need a permission, the console needs none, and any other sender type is refused
 * in both running and tab completion.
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

class ConfigCommand extends TabCommand {
    private static final String[] labels;

    // Decodes the label table from its packed form, chunk by chunk, in two parts
    static {
        // The table has a fixed capacity of five, so the packed data must yield at most five
        // chunks or the store below overflows.
        String[] decoded = new String[5];
        int count = 0;
        String packed = "";
        int length = packed.length();
        char chunkLength = '\u0013';
        // Starting at -1 lets the first increment land on 0; on later passes the same increment
        // steps past the length character that ends the previous chunk.
        int position = -1;
        int key = 62;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 26;
                        break;
                    case 1:
                        mask = 47;
                        break;
                    case 2:
                        mask = 19;
                        break;
                    case 3:
                        mask = 49;
                        break;
                    case 4:
                        mask = 60;
                        break;
                    case 5:
                        mask = 97;
                        break;
                    default:
                        mask = 25;
                        break;
                }
                // Each character is XORed with key XOR a mask picked by its index mod 7; for
                // example, index 8 gives 8 % 7 = 1, mask 47, and 62 ^ 47 = 17.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < length) {
                // The character right after a chunk holds the length of the next one.
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            // The second part restarts with its own length and key, and the loop ends once that
            // part is used up too.
            secondPart = true;
            packed = "";
            length = packed.length();
            chunkLength = '\f';
            position = -1;
            key = 19;
        }
        labels = decoded;
    }

    public ConfigCommand(TokenEnchant plugin, EnchantCommand parent) {
        super(plugin, parent);
    }

    @Override
    protected String getName2() {
        return labels[3].toLowerCase();
    }

    @Override
    protected String getUsage() {
        return labels[4];
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!matchesCommand(command, args)) {
            return false;
        }

        return sendInfo(sender, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Players must hold the permission in slot 0, and senders that are neither players nor the
        // console get null.
        if ((sender instanceof Player && !CommandUtil.checkPermission(sender,
                labels[0].toLowerCase())) ||
                (!(sender instanceof Player) && !(sender instanceof ConsoleCommandSender))) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        if (args.length == 1) {
            // Only the first argument is delegated to TabCommand; for any other count the list
            // stays empty.
            list = super.onTabComplete(sender, command, label, args);
        }

        Collections.sort(list);

        return list;
    }

    private boolean sendInfo(CommandSender sender, String[] args) {
        if ((sender instanceof Player && !CommandUtil.checkPermission(sender, labels[2].toLowerCase())) ||
                (!(sender instanceof Player) && !(sender instanceof ConsoleCommandSender))) {
            return false;
        }
        // The info is shown through the plugin's configuration object before the confirmation is
        // sent.
        plugin.getConf().showInfo();
        sender.sendMessage(ChatColor.AQUA + labels[1]);

        return true;
    }
}
