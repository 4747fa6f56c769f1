/*
 * Turns a player's experience levels into economy currency through a subcommand. onCommand passes
 * control to convertLevels only when matches accepts the command. convertLevels checks the sender
 * and permission, then works out how many levels to use. It stops early if
 * EnchantListener.canEnchantAtLevel returns true; otherwise it lowers the level, deposits the
 * amount through the EconomyHandler singleton and sends a formatted message. Every name, usage
 * text, permission and config argument comes from the labels table built once in the static
 * initializer.
 */
package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.addon.economy.EconomyHandler;
import com.welvinia.tokenenchant.listeners.EnchantListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

class ConvertCommand extends TabCommand {
    /**
     * Indexes 0 to 7 supply the subcommand name, the usage text, the permissions passed to
     * hasPermission and the arguments given to the config lookups.
     */
    private static final String[] labels;

    static {
        String[] decoded = new String[8];
        int count = decode("", 12, 95, decoded, 0);
        // The second call starts at the index the first call returned, so the two runs fill one
        // eight-slot array back to back.
        decode("", 15, 114, decoded, count);
        labels = decoded;
    }

    // Each chunk is XOR-masked; the char following a chunk holds the next chunk's length.
    private static int decode(String data, int chunkLength, int key, String[] out, int index) {
        // Each char is XORed with key ^ mask[j % 7], so the mask repeats every seven chars within
        // a chunk; the method returns the next free slot in out.
        int[] mask = {117, 69, 111, 71, 114, 68, 32};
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
            // pos++ skips the length char, so the next chunk starts right after it.
            chunkLength = data.charAt(pos++);
        }
    }

    public ConvertCommand(TokenEnchant plugin, EnchantCommand command) {
        super(plugin, command);
    }

    @Override
    protected String getName2() {
        return labels[0].toLowerCase();
    }

    @Override
    protected String getUsage() {
        return labels[7];
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String s, String[] args) {
        // Because of the short-circuit, convertLevels runs only when matches returns true.
        return matches(cmd, args) && convertLevels(sender, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Non-players and players without labels[3] get null. Completion checks labels[3], while
        // running the command checks labels[2].
        if (!(sender instanceof Player) || !sender.hasPermission(labels[3]))
            return null;

        List<String> commands = new ArrayList<>();

        // The parent completes only the first argument; any later position yields an empty sorted
        // list.
        if (args.length == 1) {
            commands = super.onTabComplete(sender, command, alias, args);
        }

        Collections.sort(commands);
        return commands;
    }

    private boolean convertLevels(CommandSender sender, String[] args) {
        if (!(sender instanceof Player))
            return false;

        if (!sender.hasPermission(labels[2]))
            return false;

        // With no arguments the sender gets a config text and true is returned without converting
        // anything.
        if (args.length < 1) {
            sender.sendMessage(plugin.getConf().getText(labels[1], labels[5]));
            return true;
        }

        Player player = (Player) sender;
        int levels = player.getLevel();
        // A count given in args[1] is clamped to 0..current level: asking for 50 at level 30 uses
        // 30, and asking for -5 uses 0. A non-numeric value makes parseInt throw
        // NumberFormatException, which is not caught here.
        if (args.length > 1) {
            levels = Integer.parseInt(args[1]);
            if (levels > player.getLevel()) {
                levels = player.getLevel();
            }
            if (levels < 0) {
                levels = 0;
            }
        }

        // When this returns true, the command ends with no levels taken and nothing deposited.
        if (EnchantListener.canEnchantAtLevel(player, levels, plugin)) {
            return true;
        }

        // Example: 30 levels at a rate of 10 gives an amount of 3, and the level falls by 10 * 3 =
        // 30 to 0. The deposit and the message then use that amount.
        double amount = levels / plugin.getConf().getConversionRate();
        player.setLevel((int) (player.getLevel() - (plugin.getConf().getConversionRate() * amount)));

        EconomyHandler.getInstance().deposit(player, amount);

        final String tmp = plugin.getConf().getFormat(labels[6]);
        final String msg = plugin.getConf().formatAmount(tmp, amount);

        Config.sendMessage(player, labels[4], msg);

        return true;
    }
}
