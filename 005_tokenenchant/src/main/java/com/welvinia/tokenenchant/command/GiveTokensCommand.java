package com.welvinia.tokenenchant.command;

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

/**
 * Give tokens.
 */
class GiveTokensCommand extends TabCommand {
    
    private static final String[] STRINGS;
    
    static {
        // decodes the packed string table; the second block uses another key
        final String[] decoded = new String[14];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u000f';
        int index = -1;
        int key = 68;
        boolean secondBlock = false;
        while (true) {
            index++;
            final char[] chars = packed.substring(index, index + chunkLength).toCharArray();
            int pos = 0;
            do {
                final int mask;
                switch (pos % 7) {
                case 0:
                    mask = 47;
                    break;
                case 1:
                    mask = 79;
                    break;
                case 2:
                    mask = 98;
                    break;
                case 3:
                    mask = 31;
                    break;
                case 4:
                    mask = 126;
                    break;
                case 5:
                    mask = 124;
                    break;
                default:
                    mask = 42;
                    break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                pos++;
            } while (pos < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((index += chunkLength) < packedLength) {
                chunkLength = packed.charAt(index);
                continue;
            }
            if (secondBlock) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u000f';
            index = -1;
            key = 108;
            secondBlock = true;
        }
        STRINGS = decoded;
    }
    
    public GiveTokensCommand(final TokenEnchant plugin, final EnchantCommand parent) {
        super(plugin, parent);
    }
    
    @Override
    protected String getName2() {
        return STRINGS[3].toLowerCase();
    }
    
    @Override
    protected String getUsage() {
        return STRINGS[8];
    }
    
    @Override
    public boolean onCommand(final CommandSender sender, final Command command,
            final String label, final String[] args) {
        if (!matchesCommand(command, args)) {
            return false;
        }
        
        return giveTokens(sender, args);
    }
    
    @Override
    public List<String> onTabComplete(final CommandSender sender,
            final Command command, final String label, final String[] args) {
        final boolean isPlayer = sender instanceof Player;
        if (!isPlayer || !sender.hasPermission(STRINGS[10])) {
            final boolean isConsole = sender instanceof ConsoleCommandSender;
            final boolean isRemoteConsole = sender instanceof RemoteConsoleCommandSender;
            if (!isConsole && !isRemoteConsole) {
                return null;
            }
        }
        
        List<String> list = new ArrayList<>();
        
        if (args.length == 1) {
            list = super.onTabComplete(sender, command, label, args);
        } else if (args.length > 1 && matchesCommand(command, args)) {
            switch (args.length) {
            case 2:
                StringUtil.copyPartialMatches(args[1], Config
                        .getEnchantNames(), list);
                break;
            case 3:
                list.add("");
                break;
            }
        }
        
        Collections.sort(list);
        return list;
    }
    
    private boolean giveTokens(final CommandSender sender, final String[] args) {
        final boolean isPlayer = sender instanceof Player;
        final boolean isConsole = sender instanceof ConsoleCommandSender;
        final boolean isRemoteConsole = sender instanceof RemoteConsoleCommandSender;
        if (!(isPlayer && sender.hasPermission(STRINGS[9]))
                && !isConsole && !isRemoteConsole) {
            return false;
        }
        
        if (args.length < 2) {
            sender.sendMessage(plugin.getConf().getString(
                    STRINGS[1],
                    STRINGS[5]));
            return true;
        }
        
        OfflinePlayer op = isConsole || isRemoteConsole ? null
                : (OfflinePlayer) sender;
        int amount = 0;
        
        switch (args.length) {
        case 2:
            try {
                amount = Integer.parseInt(args[1]);
            } catch (final Exception e) {}
            break;
        default:
            op = Bukkit.getOfflinePlayer(args[1]);
            try {
                amount = Integer.parseInt(args[2]);
            } catch (final Exception e) {}
            break;
        }
        
        final boolean silent = hasFlag(args);
        
        if (op != null && op.isOnline()) {
            final Player m = (Player) op;
            final ItemStack is = new ItemStack(plugin.getConf()
                    .getTokenMaterial());
            is.setAmount(amount);
            m.getInventory().addItem(is);
            
            if (!silent) {
                Config.sendFormatted(
                        sender,
                        STRINGS[12],
                        plugin.getConf().getMessage(STRINGS[0])
                                .replace(STRINGS[11], "" + amount).replace(
                                        STRINGS[13], "" + op.getName()));
            }
        } else {
            if (!silent) {
                Config.sendFormatted(sender, STRINGS[7], plugin.getConf().getMessage(
                        STRINGS[6])
                        .replace(STRINGS[4], "" + (op == null ? STRINGS[2] : op.getName())));
            }
        }
        
        return true;
    }
    
}
