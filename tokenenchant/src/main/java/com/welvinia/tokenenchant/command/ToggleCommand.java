package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.core.util.BaseModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

class ToggleCommand extends BaseCommand
{
    private static final String[] messages;

    // Decodes the XOR-encoded message table
    static {
        final String[] array = new String[7];
        Arrays.fill(array, "");
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\u0005';
        int index = -1;
        decode:
        while (encodedLength > 0) {
            int key = 107;
            index++;
            String chunk = encoded.substring(index, index + chunkLength);
            int pass = -1;
            while (true) {
                final char[] chars = chunk.toCharArray();
                int position = 0;
                do {
                    int mask;
                    switch (position % 7) {
                        case 0:
                            mask = 81;
                            break;
                        case 1:
                            mask = 17;
                            break;
                        case 2:
                            mask = 45;
                            break;
                        case 3:
                            mask = 17;
                            break;
                        case 4:
                            mask = 7;
                            break;
                        case 5:
                            mask = 13;
                            break;
                        default:
                            mask = 73;
                            break;
                    }
                    chars[position] = (char) (chars[position] ^ (key ^ mask));
                    position++;
                } while (position < chars.length);
                final String decoded = new String(chars).intern();
                array[count++] = decoded;
                index += chunkLength;
                if (index < encodedLength) {
                    chunkLength = encoded.charAt(index);
                    if (pass != 0) {
                        continue decode;
                    }
                }
                else if (pass == 0) {
                    break decode;
                }
                else {
                    encoded = "";
                    encodedLength = encoded.length();
                    chunkLength = '\f';
                    index = -1;
                }
                key = 126;
                index++;
                chunk = encoded.substring(index, index + chunkLength);
                pass = 0;
            }
        }
        messages = array;
    }
    
    public ToggleCommand(final TokenEnchant plugin, final RootCommand parentCommand) {
        super(plugin, parentCommand);
    }
    
    @Override
    protected String getParentCommandName() {
        return ToggleCommand.messages[5].toLowerCase();
    }
    
    @Override
    protected String getLabel() {
        return ToggleCommand.messages[0];
    }
    
    @Override
    public boolean onCommand(final CommandSender sender, final Command cmd, final String label, final String[] args) {
        if (!this.matchesCommand(cmd, args)) {
            return false;
        }
        return this.setDebug(sender, args);
    }
    
    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias, final String[] args) {
        if (!((sender instanceof Player && sender.isOp()) || sender instanceof ConsoleCommandSender)) {
            return null;
        }
        List<String> results = new ArrayList<String>();
        if (args.length == 1) {
            results = super.onTabComplete(sender, command, alias, args);
        }
        else if (args.length > 1 && this.matchesCommand(command, args)) {
            switch (args.length) {
                case 2: {
                    final String currentArg = args[1];
                    StringUtil.copyPartialMatches(currentArg, Arrays.asList(ToggleCommand.messages[3], ToggleCommand.messages[1]), results);
                    break;
                }
            }
        }
        Collections.sort(results);
        return results;
    }
    
    private boolean setDebug(final CommandSender sender, final String[] args) {
        if (!((sender instanceof Player && sender.isOp()) || sender instanceof ConsoleCommandSender)) {
            return false;
        }
        if (args.length > 1 && args[0].equalsIgnoreCase(ToggleCommand.messages[2])) {
            BaseModule.setFieldValue(TokenEnchant.getInstance(), ToggleCommand.messages[4], Boolean.parseBoolean(args[1]), false);
            TokenEnchant.LOGGER.info(ToggleCommand.messages[6] + TokenEnchant.debug());
            return true;
        }
        return false;
    }
}
