package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.TokenEnchant;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

class ReloadCommand extends TabCommand {
    private static final String[] labels;

    // Decodes the label table from its packed form, chunk by chunk
    static {
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int length = packed.length();
        char chunkLength = '\u0004';
        int position = -1;
        int key = 46;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 59;
                        break;
                    case 1:
                        mask = 108;
                        break;
                    case 2:
                        mask = 62;
                        break;
                    case 3:
                        mask = 117;
                        break;
                    case 4:
                        mask = 75;
                        break;
                    case 5:
                        mask = 13;
                        break;
                    default:
                        mask = 73;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < length) {
                chunkLength = packed.charAt(position);
                continue;
            }
            break;
        }
        labels = decoded;
    }

    public ReloadCommand(TokenEnchant plugin, EnchantCommand parent) {
        super(plugin, parent);
    }

    @Override
    protected String getName2() {
        return labels[2].toLowerCase();
    }

    @Override
    protected String getUsage() {
        return labels[0];
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!matchesCommand(command, args)) {
            return false;
        }

        return reloadIfPermitted(sender);
    }

    private boolean reloadIfPermitted(CommandSender sender) {
        // check permission: operators among players, or the reload permission
        boolean hasPerms = (sender instanceof Player && sender.isOp()) || sender.hasPermission(labels[1]);
        if (hasPerms || sender instanceof ConsoleCommandSender) {
            plugin.getConf().reload(sender);
            return true;
        } else {
            return false;
        }
    }
}
