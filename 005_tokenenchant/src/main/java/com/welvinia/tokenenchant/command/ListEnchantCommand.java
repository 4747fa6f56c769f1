package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.CEHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

class ListEnchantCommand extends TabCommand {
    private static final String[] messages;

    // Decodes the string table.
    static {
        String[] strings = new String[17];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char blockSize = '\u000C';
        int pos = -1;
        char[] buf;
        int key;
        found: while (true) {
            key = 72;
            ++pos;
            String block = encoded.substring(pos, pos + blockSize);
            int mode = -1;
            while (true) {
                int switchMode = mode;
                char[] chars = block.toCharArray();
                int chunkLength = chars.length;
                buf = chars;
                int limit = chunkLength;
                for (int j = 0, mask = key; limit > j; buf[j] = (char) (chars[j] ^ (mask ^ switch (j++ % 7) {
                    case 0 -> 24;
                    case 1 -> 124;
                    case 2 -> 53;
                    case 3 -> 34;
                    case 4 -> 56;
                    case 5 -> 118;
                    default -> 77;
                })))
                    ;

                String decoded = new String(buf).intern();

                switch (switchMode) {
                    case 0:
                        strings[index++] = decoded;
                        if ((pos += blockSize) < encodedLength) {
                            blockSize = encoded.charAt(pos);
                            break;
                        }
                        break found;
                    default:
                        strings[index++] = decoded;
                        if ((pos += blockSize) < encodedLength) {
                            blockSize = encoded.charAt(pos);
                            continue found;
                        }
                        encoded = "";
                        encodedLength = "".length();
                        blockSize = '\u0011';
                        pos = -1;
                        break;
                }
                key = 121;
                ++pos;
                block = encoded.substring(pos, pos + blockSize);
                mode = 0;
            }
        }
        messages = strings;
    }

    public ListEnchantCommand(TokenEnchant plugin, EnchantCommand parent) {
        super(plugin, parent);
    }

    @Override
    protected String getName2() {
        return messages[0].toLowerCase();
    }

    @Override
    protected String getUsage() {
        return messages[12];
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {
        if (matchesCommand(command, args)) {
            return showHelp(sender, args);
        }
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> suggestions = null;

        if ((sender instanceof Player && sender.hasPermission(messages[15])) ||
                sender instanceof ConsoleCommandSender ||
                sender instanceof RemoteConsoleCommandSender) {
            suggestions = new ArrayList<>();

            if (args.length == 1) {
                suggestions = super.onTabComplete(sender, command, alias, args);
            } else if (args.length > 1) {
                if (matchesCommand(command, args)) {
                    if (args.length == 2) {
                        String arg = args[1];
                        final Set<String> allEnchants = plugin.getConf().getEnchantmentNames();
                        StringUtil.copyPartialMatches(
                                arg,
                                allEnchants != null ? new ArrayList<>(allEnchants) : new ArrayList<>(),
                                suggestions
                        );
                    }
                }
            }

            Collections.sort(suggestions);
        }
        return suggestions;
    }

    private boolean showHelp(CommandSender sender, String[] args) {
        if (!((sender instanceof Player && sender.hasPermission(messages[16])) ||
                sender instanceof ConsoleCommandSender ||
                sender instanceof RemoteConsoleCommandSender)) {
            return false;
        }
        if (args.length < 2) {
            sender.sendMessage(plugin.getConf().getMessage(messages[13], messages[4]));
            return true;
        }
        List<String> lines = formatEnchantLines(args[1]);

        if (lines != null) {
            for (String line : lines) {
                sender.sendMessage(line);
            }
        }
        return true;
    }

    private List<String> formatEnchantLines(final String arg) {
        final CEHandler cHandler = plugin.getConf().getEnchantHandler(arg);

        if (TokenEnchant.DEBUG) TokenEnchant.LOGGER.info(messages[2] + cHandler);

        if (cHandler == null) return null;

        List<String> result = new ArrayList<>();

        for (String line : plugin.getConf().getInfoFormat()) {
            line = applyPlaceholders(cHandler, line);
            result.add(line);
        }
        return result;
    }

    private String applyPlaceholders(CEHandler cHandler, String line) {
        return
                line
                        .replace(messages[9], cHandler.getName())
                        .replace(messages[1], cHandler.getVersion())
                        .replace(messages[5], cHandler.getAlias())
                        .replace(messages[14], cHandler.getMaxLevel() + "")
                        .replace(messages[7], cHandler.getPrice() + "")
                        .replace(messages[3], cHandler.getCostFormula())
                        .replace(messages[11], cHandler.getOccurrence() + "")
                        .replace(messages[8], cHandler.getRarity().name())
                        .replace(messages[6],
                                cHandler.isTreasure() + "")
                        .replace(messages[10], cHandler.getDescription() + "");
    }
}
