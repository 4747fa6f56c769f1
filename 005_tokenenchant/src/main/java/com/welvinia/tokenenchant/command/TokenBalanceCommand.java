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
import org.bukkit.util.StringUtil;

class TokenBalanceCommand extends TabCommand {
    private static final String[] STRINGS;
    
    // Decodes the class's string table from two length-prefixed chunk sequences.
    static {
        String[] decoded = new String[23];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = '\u000f';
        int index = -1;
        int key = 20;
        boolean secondPart = false;
        while (true) {
            index++;
            String chunk = data.substring(index, index + chunkLength);
            char[] chars = chunk.toCharArray();
            int position = 0;
            do {
                int mask;
                switch (position % 7) {
                case 0:
                    mask = 114;
                    break;
                case 1:
                    mask = 92;
                    break;
                case 2:
                    mask = 1;
                    break;
                case 3:
                    mask = 16;
                    break;
                case 4:
                    mask = 40;
                    break;
                case 5:
                    mask = 91;
                    break;
                default:
                    mask = 94;
                    break;
                }
                chars[position] = (char) (chars[position] ^ (key ^ mask));
                position++;
            } while (position < chars.length);
            decoded[count++] = new String(chars).intern();
            index += chunkLength;
            if (index < dataLength) {
                chunkLength = data.charAt(index);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            data = "";
            dataLength = "".length();
            chunkLength = '\u000f';
            index = -1;
            key = 71;
        }
        STRINGS = decoded;
    }
    
    public TokenBalanceCommand(TokenEnchant plugin, EnchantCommand main) {
        super(plugin, main);
        main.registerInstance(this);
    }
    
    @Override
    protected String getName2() { return STRINGS[4].toLowerCase(); }
    
    @Override
    protected String getUsage() { return STRINGS[9]; }
    
    @Override
    protected List<String> getAliases() {
        List<String> l = new ArrayList<>();
        l.add(STRINGS[15]);
        return l;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args == null || args.length == 0) {
            return showBalance(sender, args);
        }
        
        if (!matchesCommand(command, args) || args.length <= 1) {
            return false;
        }
        
        return showBalance(sender, args);
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (((sender instanceof Player) && sender.hasPermission(STRINGS[2])) || sender instanceof ConsoleCommandSender || sender instanceof RemoteConsoleCommandSender) {
            List<String> l = new ArrayList<>();
            
            if (args.length == 1) {
                l = super.onTabComplete(sender, command, label, args);
            } else if (args.length > 1) {
                if (matchesCommand(command, args)) {
                    switch (args.length) {
                    default:
                        break;
                    case 2:
                        StringUtil.copyPartialMatches(args[1], Config.getPlayerNames(), l);
                        break;
                    }
                }
            }
            
            Collections.sort(l);
            return l;
            
        } else {
            return null;
        }
    }
    
    private boolean showBalance(CommandSender sender, String[] args) {
        if ((sender instanceof Player) && sender.hasPermission(STRINGS[7])
                || sender instanceof ConsoleCommandSender || sender instanceof RemoteConsoleCommandSender) {
            
            OfflinePlayer op = null;
            switch (args.length) {
            
            case 2:
                if (!(args[1].equals(sender.getName()) || sender.hasPermission(STRINGS[14]))) {
                    String msg = plugin.getConf().getMessage(STRINGS[21]);
                    Config.sendMessage(sender, STRINGS[11], msg);
                    return true;
                }
                
                op = Bukkit.getOfflinePlayer(args[1]);
                
                if (TokenEnchant.debug())
                    TokenEnchant.LOGGER.info(STRINGS[17] + op);
                
                if (op == null) {
                    String nfMsg = plugin.getConf().getMessage(STRINGS[20]);
                    nfMsg = nfMsg.replace(STRINGS[13], args[1]);
                    Config.sendMessage(sender, STRINGS[20], nfMsg);
                    return true;
                }
                break;
            
            case 1:
                if (!(args[0].equals(sender.getName()) || sender.hasPermission(STRINGS[1]))) {
                    String msg = plugin.getConf().getMessage(STRINGS[0]);
                    Config.sendMessage(sender, STRINGS[3], msg);
                    return true;
                }
                
                op = Bukkit.getOfflinePlayer(args[0]);
                
                if (TokenEnchant.debug())
                    TokenEnchant.LOGGER.info(STRINGS[10] + op);
                
                if (op == null) {
                    String nfMsg = plugin.getConf().getMessage(STRINGS[5]);
                    nfMsg = nfMsg.replace(STRINGS[16], args[0]);
                    Config.sendMessage(sender, STRINGS[20], nfMsg);
                    return true;
                }
                break;
            
            case 0:
                if (sender instanceof Player) {
                    op = (OfflinePlayer) sender;
                } else {
                    String msg = plugin.getConf().getMessage(STRINGS[8]);
                    Config.sendMessage(sender, STRINGS[12], msg);
                    return true;
                }
                break;
            
            }
            
            if (op != null) {
                double bal = plugin.getTokens(op);
                
                if (TokenEnchant.debug()) {
                    TokenEnchant.LOGGER.info(STRINGS[17] + op);
                    TokenEnchant.LOGGER.info(STRINGS[6] + bal);
                }
                
                String msg;
                if (op.equals(sender)) {
                    msg = plugin.getConf().getMessage(STRINGS[19]);
                } else {
                    msg = plugin.getConf().getMessage(STRINGS[22]);
                }
                msg = msg.replace(STRINGS[13], op.getName());
                
                msg = plugin.getConf().formatMessage(msg, bal);
                
                Config.sendMessage(sender, STRINGS[18], msg);
                return true;
            }
            
            String msg = plugin.getConf().getMessage(STRINGS[12]);
            Config.sendMessage(sender, STRINGS[12], msg);
            return true;
        }
        
        return false;
    }
    
}
