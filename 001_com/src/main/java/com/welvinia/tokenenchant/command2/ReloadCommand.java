package com.welvinia.tokenenchant.command2;

import com.welvinia.tokenenchant.TokenEnchant;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

class ReloadCommand extends BaseTokenCommand {

    private static final String[] strings;

    public ReloadCommand(final TokenEnchant plugin,
                         final BaseCommand parentCommand) {

        super(plugin, parentCommand);
    }

    @Override
    protected String getUsage() {

        return strings[1].toLowerCase();
    }

    @Override
    protected String getSubCommandName() {

        return strings[0];
    }

    @Override
    public boolean onCommand(
                             final CommandSender sender,
                             final Command command,
                             final String label,
                             final String[] args) {

        int[] flags = BaseCommand.getFlags();
        boolean matches = matchesCommand(command, args);
        if (flags != null || !matches)
            return matches;

        return this.reload(sender);
    }

    private boolean reload(final CommandSender sender) {

        int[] flags = BaseCommand.getFlags();
        boolean allowed = this.checkAccess(sender, false);
        if (flags != null)
            return allowed;
        if (allowed)
            this.plugin.getConf().reload(sender);
        return true;

    }

    static {
        String[] temp = new String[2];
        int len = 0;

        String s = "";
        int i1 = s.length();
        char c = '\u0004';

        int i2 = -1;
        while (true) {
            i2++;
            final String stemp = s.substring(i2, i2 + c);
            i2 += c;
            final char[] cTemp = stemp.toCharArray();
            // each char is xor'ed with the seed 75 and a rotating 7-entry key
            for (int iter = 0; iter < cTemp.length; iter++) {
                int key;
                switch (iter % 7) {
                    case 0:
                        key = 127;
                        break;
                    case 1:
                        key = 50;
                        break;
                    case 2:
                        key = 35;
                        break;
                    case 3:
                        key = 30;
                        break;
                    case 4:
                        key = 60;
                        break;
                    case 5:
                        key = 81;
                        break;
                    default:
                        key = 110;
                        break;
                }
                cTemp[iter] = (char) (cTemp[iter] ^ (75 ^ key));
            }
            final String value = new String(cTemp).intern();
            temp[len++] = value;

            if (i2 < i1)
                c = s.charAt(i2);
            else
                break;
        }

        strings = temp;
    }
}
