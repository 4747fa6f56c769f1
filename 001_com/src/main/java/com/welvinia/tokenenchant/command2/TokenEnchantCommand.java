package com.welvinia.tokenenchant.command2;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.annotations.MethodScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.util.StringUtil;

class TokenEnchantCommand extends BaseTokenCommand {

    public TokenEnchantCommand(TokenEnchant plugin, BaseCommand base) {
        super(plugin, base);
    }

    @Override
    protected String getUsage() {
        return MESSAGES[1].toLowerCase();
    }

    @Override
    protected String getSubCommandName() {
        return MESSAGES[5];
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return this.matchesCommand(command, args) ? this.handleCommand(sender, args) : false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (this.checkSenderAccess(sender, false, false)) {
            List<String> ret = new ArrayList<>();

            if (args.length == 1) {
                ret = super.onTabComplete(sender, command, label, args);
            } else if (args.length > 1) {
                boolean newItem = this.matchesCommand(command, args);

                if (newItem) {
                    switch (args.length) {
                    case 2:
                        StringUtil.copyPartialMatches(args[1], Arrays.asList(MESSAGES[10], MESSAGES[4], MESSAGES[9]), ret);
                        break;
                    case 3:
                        StringUtil.copyPartialMatches(args[2], MethodScanner.getMethodNames(TokenEnchant.class), ret);
                        break;
                    }
                }
            }
            Collections.sort(ret);

            return ret;
        }
        return null;
    }

    private String[] subArgs(String... args) {
        return args.length > 2 ? Arrays.stream(args, 2, args.length).toArray(String[]::new) : new String[] { "" };
    }

    private String join(String... args) {
        StringBuffer sb = new StringBuffer();
        Arrays.asList(args).stream().forEach((string) -> {
            sb.append(string + "");
        });
        return sb.toString();
    }

    private boolean handleCommand(CommandSender sender, String[] args) {
        if (!this.checkAccess(sender, false)) {
            return true;
        }
        if (args.length <= 1) {
            return true;
        }

        if (!args[0].equalsIgnoreCase(MESSAGES[7])) {
            return true;
        }
        boolean enable = args[1].equalsIgnoreCase(MESSAGES[0]);
        boolean listMode = args[1].equalsIgnoreCase(MESSAGES[8]);
        String[] subArgs = subArgs(args);
        if (listMode) {
            StringBuffer sb = new StringBuffer(MESSAGES[2]);
            MethodScanner.getMethodNames(TokenEnchant.class).stream().forEach((string) -> {
                sb.append(string + "");
            });
            sender.sendMessage(sb.toString());

        } else if (enable) {
            // enable
            MethodScanner.enableOverrides(TokenEnchant.class, subArgs);
        } else {
            MethodScanner.disableOverrides(TokenEnchant.class);
        }
        TokenEnchant.LOGGER.info(MESSAGES[6] + enable + MESSAGES[3] + join(subArgs));
        return true;
    }

    private static final String[] MESSAGES;

    // Decodes the message table: two encoded blocks of length-prefixed chunks, each XORed with a key and a 7-entry mask
    static {
        String[] messages = new String[11];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0002';
        int offset = -1;
        int key = 53;
        boolean secondBlock = false;
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                case 0:
                    mask = 116;
                    break;
                case 1:
                    mask = 106;
                    break;
                case 2:
                    mask = 95;
                    break;
                case 3:
                    mask = 69;
                    break;
                case 4:
                    mask = 24;
                    break;
                case 5:
                    mask = 24;
                    break;
                default:
                    mask = 73;
                    break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            messages[count++] = new String(chars).intern();
            if ((offset += chunkLength) < dataLength) {
                chunkLength = data.charAt(offset);
                continue;
            }
            if (secondBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u0007';
            offset = -1;
            key = 1;
            secondBlock = true;
        }
        MESSAGES = messages;
    }

}
