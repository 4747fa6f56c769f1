package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.addon.cache.TokenHandler;
import com.welvinia.tokenenchant.listener.SignShopListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

class LevelUpCommand extends BaseCommand
{
    private static final String[] messages;

    // Decodes the XOR-encoded message table
    static {
        final String[] array = new String[8];
        java.util.Arrays.fill(array, "");
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\u000b';
        int index = -1;
        decode:
        while (encodedLength > 0) {
            int key = 12;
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
                            mask = 17;
                            break;
                        case 1:
                            mask = 25;
                            break;
                        case 2:
                            mask = 113;
                            break;
                        case 3:
                            mask = 67;
                            break;
                        case 4:
                            mask = 9;
                            break;
                        case 5:
                            mask = 71;
                            break;
                        default:
                            mask = 108;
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
                    chunkLength = '\u0018';
                    index = -1;
                }
                key = 115;
                index++;
                chunk = encoded.substring(index, index + chunkLength);
                pass = 0;
            }
        }
        messages = array;
    }
    
    public LevelUpCommand(final TokenEnchant plugin, final RootCommand parentCommand) {
        super(plugin, parentCommand);
    }
    
    @Override
    protected String getParentCommandName() {
        return LevelUpCommand.messages[4].toLowerCase();
    }
    
    @Override
    protected String getLabel() {
        return LevelUpCommand.messages[7];
    }
    
    @Override
    public boolean onCommand(final CommandSender sender, final Command cmd, final String label, final String[] args) {
        if (!this.matchesCommand(cmd, args)) {
            return false;
        }
        return this.exchangeLevels(sender, args);
    }
    
    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias, final String[] args) {
        if (sender instanceof Player && sender.hasPermission(LevelUpCommand.messages[3])) {
            List<String> results = new ArrayList<String>();
            if (args.length == 1) {
                results = super.onTabComplete(sender, command, alias, args);
            }
            Collections.sort(results);
            return results;
        }
        return null;
    }
    
    private boolean exchangeLevels(final CommandSender sender, final String[] args) {
        if (!(sender instanceof Player) || !sender.hasPermission(LevelUpCommand.messages[6])) {
            return false;
        }
        if (args.length < 1) {
            sender.sendMessage(this.plugin.getConf().getMessage(LevelUpCommand.messages[0], LevelUpCommand.messages[5]));
            return true;
        }
        final Player player = (Player)sender;
        final int currentLevel = player.getLevel();
        int levels = currentLevel;
        if (args.length > 1) {
            final int requested = Integer.parseInt(args[1]);
            levels = requested > currentLevel ? currentLevel : (requested < 0 ? 0 : requested);
        }
        if (SignShopListener.lacksRequiredLevel(player, levels, this.plugin)) {
            return true;
        }
        final double tokens = levels / this.plugin.getConf().getLevelsPerToken();
        player.setLevel((int)(currentLevel - tokens * this.plugin.getConf().getLevelsPerToken()));
        TokenHandler.getInstance().addTokens(player, tokens);
        this.sendRewardMessage(player, tokens);
        return true;
    }
    
    private void sendRewardMessage(final Player player, final double tokens) {
        final String rewardFormat = this.plugin.getConf().getRawMessage(LevelUpCommand.messages[2]);
        final String message = this.plugin.getConf().formatAmount(rewardFormat, tokens);
        PluginConfig.sendMessage(player, LevelUpCommand.messages[1], message);
    }
}
