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

class EnchantCommand
        extends BaseCommand {
    private static final String[] messages;

    // Decodes the message table from two encoded blobs of length-prefixed chunks.
    static {
        String[] decoded = new String[14];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String blob = "";
        int blobLength = blob.length();
        int chunkLength = '\u0005';
        int index = -1;
        int key = 109;
        boolean secondBlob = false;
        while (blobLength > 0) {
            index++;
            String chunk = blob.substring(index, index + chunkLength);
            char[] chars = chunk.toCharArray();
            int j = 0;
            do {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 78;
                        break;
                    case 1:
                        mask = 24;
                        break;
                    case 2:
                        mask = 76;
                        break;
                    case 3:
                        mask = 111;
                        break;
                    case 4:
                        mask = 36;
                        break;
                    case 5:
                        mask = 47;
                        break;
                    default:
                        mask = 21;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
                j++;
            } while (j < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((index += chunkLength) < blobLength) {
                chunkLength = blob.charAt(index);
                continue;
            }
            if (secondBlob) {
                break;
            }
            blob = "";
            blobLength = blob.length();
            chunkLength = 'V';
            index = -1;
            key = 114;
            secondBlob = true;
        }
        messages = decoded;
    }

    public EnchantCommand(TokenEnchant tokenEnchant, RootCommand manager) {
        super(tokenEnchant, manager);
    }

    @Override
    protected String getParentCommandName() {
        return messages[9].toLowerCase();
    }

    @Override
    protected String getLabel() {
        return messages[5];
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        boolean flowFlag = RootCommand.isActive();
        try {
            boolean matches = matchesCommand(command, args);
            if (flowFlag) {
                return matches;
            }
            if (!matches) {
                return false;
            }
            return showEnchantInfo(sender, args);
        }
        catch (RuntimeException runtimeException) {
            throw passThrough(runtimeException);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        boolean flowFlag = RootCommand.isActive();
        boolean allowed;
        if (flowFlag) {
            allowed = sender instanceof Player;
        } else {
            allowed = (sender instanceof Player && sender.hasPermission(messages[11]))
                    || sender instanceof ConsoleCommandSender
                    || sender instanceof RemoteConsoleCommandSender;
        }
        if (!allowed) {
            return null;
        }
        List<String> completions = new ArrayList<>();
        if (args.length == 1 && !flowFlag) {
            completions = super.onTabComplete(sender, command, label, args);
        } else if (args.length > 1) {
            boolean matches = matchesCommand(command, args);
            if (!flowFlag && matches && args.length == 2) {
                String partial = args[1];
                Set<String> enchantNames = plugin.getConf().getEnchantNames();
                List<String> candidates;
                if (enchantNames != null) {
                    candidates = new ArrayList<>(enchantNames);
                } else {
                    candidates = new ArrayList<>();
                }
                StringUtil.copyPartialMatches(partial, candidates, completions);
            }
        }
        Collections.sort(completions);
        return completions;
    }

    private boolean showEnchantInfo(CommandSender sender, String[] args) {
        boolean flowFlag = RootCommand.isActive();
        if (flowFlag) {
            return sender instanceof Player;
        }
        if (!((sender instanceof Player && sender.hasPermission(messages[6]))
                || sender instanceof ConsoleCommandSender
                || sender instanceof RemoteConsoleCommandSender)) {
            return false;
        }
        if (args.length < 2) {
            sender.sendMessage(plugin.getConf().getMessage(messages[10], messages[12]));
            return true;
        }
        List<String> lines = getEnchantInfo(args[1]);
        if (lines == null) {
            return true;
        }
        for (String line : lines) {
            sender.sendMessage(line);
        }
        return true;
    }

    private List<String> getEnchantInfo(String enchantName) {
        boolean secondaryFlowFlag = RootCommand.isPassive();
        CEHandler handler = plugin.getConf().getHandler(enchantName);
        if (handler == null) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        for (String format : plugin.getConf().getInfoLines()) {
            if (!secondaryFlowFlag) {
                return lines;
            }
            lines.add(formatLine(format, handler.getName(), handler.getVersion(), handler.getAlias(), handler.getMaxLevel(),
                    handler.getPrice(), handler.getCostFormula(), handler.getOccurrence(), handler.getDescription()));
        }
        return lines;
    }

    private String formatLine(String format, String name, String version, String alias, int maxLevel, double price,
                              String costFormula, double occurrence, String description) {
        return format.replace(messages[3], name).replace(messages[13], version).replace(messages[7], alias)
                .replace(messages[0], "" + maxLevel).replace(messages[4], "" + price)
                .replace(messages[2], costFormula).replace(messages[8], "" + occurrence)
                .replace(messages[1], "" + description);
    }

    private static RuntimeException passThrough(RuntimeException runtimeException) {
        return runtimeException;
    }
}
