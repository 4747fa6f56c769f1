package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.addon.cache.SqlTokenHandler;
import com.welvinia.tokenenchant.addon.cache.TokenHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

class ImportCommand extends BaseCommand {
    private static final String[] messages;

    static {
        // Decodes the packed message table: each part is prefixed by its length and XOR-masked.
        String[] decoded = new String[7];
        Arrays.fill(decoded, "");
        int index = 0;
        String packed = "";
        int packedLength = "".length();
        char partLength = '\u0003';
        int pos = -1;
        outer:
        while (packedLength > 0) {
            int key = 38;
            String part = packed.substring(++pos, pos + partLength);
            int stage = -1;
            while (true) {
                char[] chars = part.toCharArray();
                int i = 0;
                do {
                    int mask;
                    switch (i % 7) {
                        case 0:
                            mask = 127;
                            break;
                        case 1:
                            mask = 13;
                            break;
                        case 2:
                            mask = 28;
                            break;
                        case 3:
                            mask = 116;
                            break;
                        case 4:
                            mask = 43;
                            break;
                        case 5:
                            mask = 85;
                            break;
                        default:
                            mask = 57;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ (key ^ mask));
                    i++;
                } while (i < chars.length);
                String value = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[index++] = value;
                        if ((pos += partLength) < packedLength) {
                            partLength = packed.charAt(pos);
                            break;
                        }
                        break outer;
                    default:
                        decoded[index++] = value;
                        if ((pos += partLength) < packedLength) {
                            partLength = packed.charAt(pos);
                            continue outer;
                        }
                        packed = "";
                        packedLength = "".length();
                        partLength = '\f';
                        pos = -1;
                        break;
                }
                key = 27;
                part = packed.substring(++pos, pos + partLength);
                stage = 0;
            }
        }

        messages = decoded;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (this.matchesCommand(command, args)) {
            return this.importLegacyData(sender, args);
        } else {
            return false;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        boolean allowed;
        if (!(sender instanceof Player) || !sender.isOp()) {
            if (!sender.hasPermission(messages[6])) {
                allowed = sender instanceof ConsoleCommandSender;
                if (!allowed) {
                    return null;
                }
            }
        }

        List list = new ArrayList<>();
        if (args.length == 1) {
            list = super.onTabComplete(sender, command, label, args);
        } else if (args.length > 1) {
            allowed = this.matchesCommand(command, args);
            if (allowed && args.length == 2) {
                String typed = args[1];

                String[] options = new String[2];
                options[0] = messages[0];
                options[1] = messages[2];
                StringUtil.copyPartialMatches(typed, Arrays.asList(options), list);
            }
        }

        Collections.sort(list);
        return list;
    }

    public ImportCommand(TokenEnchant plugin, RootCommand manager) {
        super(plugin, manager);
    }

    @Override
    protected String getLabel() {
        return messages[1];
    }

    @Override
    protected String getParentCommandName() {
        return messages[5].toLowerCase();
    }

    private boolean importLegacyData(CommandSender sender, String[] args) {
        boolean allowed;
        if (!(sender instanceof Player) || !sender.isOp()) {
            if (!sender.hasPermission(messages[3])) {
                allowed = sender instanceof ConsoleCommandSender;
                if (!allowed) {
                    return false;
                }
            }
        }

        if (!(TokenHandler.getInstance() instanceof SqlTokenHandler)) {
            return true;
        }

        boolean merge;
        if (args.length > 1) {
            merge = args[1].equalsIgnoreCase(messages[4]);
        } else {
            merge = false;
        }

        ((SqlTokenHandler) TokenHandler.getInstance()).importLegacyData(this.plugin, merge);
        return true;
    }
}
