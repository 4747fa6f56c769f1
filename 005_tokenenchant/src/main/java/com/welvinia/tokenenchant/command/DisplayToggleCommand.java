/*
 * Flips a global custom-enchant display flag kept in TokenEnchant's static state and reports the
 * new value. onCommand calls toggleDisplay only after matches accepts the command. Permitted
 * players, the console and the remote console may use it. The first argument has to equal the
 * usage label. After the flip, a config message has its placeholder replaced with the new value
 * and is sent through MessageSender in Config.MESSAGE_MODE. The labels table is built once, in the
 * same way as in the other subcommands.
 */
package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.util.message.MessageSender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Player;

class DisplayToggleCommand extends TabCommand {
    private static final String[] labels;

    static {
        String[] decoded = new String[7];
        int count = decode("", 26, 109, decoded, 0);
        // The second call continues at the index returned by the first, so both runs fill one
        // seven-slot array.
        decode("", 26, 44, decoded, count);
        labels = decoded;
    }

    // Each chunk is XOR-masked; the char following a chunk holds the next chunk's length.
    private static int decode(String data, int chunkLength, int key, String[] out, int index) {
        // Each char is XORed with key ^ mask[j % 7], so the mask repeats every seven chars; the
        // method returns the next free slot in out.
        int[] mask = {6, 25, 113, 111, 98, 23, 21};
        int pos = 0;
        while (true) {
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (key ^ mask[j % 7]));
            }
            out[index++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= data.length()) {
                return index;
            }
            chunkLength = data.charAt(pos++);
        }
    }

    public DisplayToggleCommand(TokenEnchant plugin, EnchantCommand command) {
        super(plugin, command);
    }

    @Override
    protected String getName2() {
        return labels[3].toLowerCase();
    }

    @Override
    protected String getUsage() {
        return labels[2];
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        return matches(cmd, args) && toggleDisplay(sender, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Players need labels[0], while the console and remote console skip the permission check.
        // Any other sender gets null.
        if (!(sender instanceof Player && sender.hasPermission(labels[0])) &&
            !(sender instanceof ConsoleCommandSender || sender instanceof RemoteConsoleCommandSender)) {
            return null;
        }

        List<String> commands = new ArrayList<>();

        // The parent completes only the first argument; any later position returns an empty sorted
        // list.
        if (args.length == 1) {
            commands = super.onTabComplete(sender, command, alias, args);
        }

        Collections.sort(commands);
        return commands;
    }

    private boolean toggleDisplay(CommandSender sender, String[] args) {
        // Running the command checks labels[5], a different entry from the labels[0] checked for
        // completion.
        if (!(sender instanceof Player && sender.hasPermission(labels[5])) &&
            !(sender instanceof ConsoleCommandSender || sender instanceof RemoteConsoleCommandSender)) {
            return false;
        }

        // Returns false when there are no arguments, and also when the first argument is not the
        // usage label.
        if (args.length <= 0) {
            return false;
        }

        // The usage label doubles as the keyword that triggers the toggle, compared ignoring case.
        if (args[0].equalsIgnoreCase(getUsage())) {
            boolean display = TokenEnchant.customEnchantDisplay();
            // The flag flips before the message lookup, so a missing or empty message still leaves
            // the new state in place.
            TokenEnchant.setCustomEnchantDisplay(!display);

            String msg = plugin.getConf().getMessage(labels[4], labels[6]);
            if (msg == null || msg.isEmpty()) {
                return true;
            }

            // labels[1] is replaced with the new value, !display; for example, it becomes "true"
            // when display was previously off.
            MessageSender.INSTANCE.send(sender,
                msg.replace(labels[1], "" +
                    !display),
                Config.MESSAGE_MODE);
            return true;
        }

        return false;
    }
}
