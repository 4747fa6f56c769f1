/*
 * A reload sub-command that, once matchesCommand and checkAccess pass, reloads the shared
 * configuration and sends the sender an aqua confirmation line. Its three text entries come from a
 * strings table filled by the static block from a single packed part. Each chunk in that part is
 * prefixed by its length, and each char is XORed with key 33 and a position mask.
 */
package com.welvinia.tokenenchant.command2;

import com.welvinia.tokenenchant.TokenEnchant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

class ReloadCommand2 extends BaseTokenCommand {
    private static final String[] strings;

    public ReloadCommand2(final TokenEnchant plugin, final BaseCommand parent) {
        super(plugin, parent);
    }

    @Override
    protected String getUsage() {
        // Lower-cased on each call, just as in the sibling give command.
        return ReloadCommand2.strings[2].toLowerCase();
    }

    @Override
    protected String getSubCommandName() {
        return ReloadCommand2.strings[1];
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String lbl, final String[] args) {
        // reload runs only if matchesCommand accepts; otherwise false is returned.
        return this.matchesCommand(command, args) && this.reload(sender, args);
    }

    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias, final String[] args) {
        // A null return lets Bukkit offer its default suggestions to senders without access.
        if (!this.checkSenderAccess(sender, false, false)) {
            return null;
        }
        List<String> matches = new ArrayList<>();
        // Only the first argument gets the parent's suggestions; any other length yields an empty
        // list. The in-place sort needs a modifiable list.
        if (args.length == 1) {
            matches = super.onTabComplete(sender, command, alias, args);
        }
        Collections.sort(matches);
        return matches;
    }

    private boolean reload(final CommandSender sender, final String[] args) {
        // Denied senders still get true, so the command counts as handled.
        if (!this.checkAccess(sender, false)) {
            return true;
        }
        // The configuration is reloaded before the confirmation is sent, so the message only goes
        // out once reload returns.
        ConfigAccess.getConf().reload();
        sender.sendMessage(ChatColor.AQUA + ReloadCommand2.strings[0]);
        return true;
    }

    // Decodes the obfuscated string table.
    static {
        // Three slots are filled in order. chunkLength starts as the length of the first chunk,
        // and each later chunk's length is read from the char just before it.
        String[] decoded = new String[3];
        int index = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '0';
        int offset = -1;
        outer:
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int charCount = chars.length;
            int pos = 0;
            int limit = charCount;
            char[] buffer = chars;
            // This key is combined with a seven-entry mask; for example, position 8 uses mask 91,
            // since 8 % 7 = 1, for a combined XOR of 33 ^ 91 = 122.
            int key = 33;
            int state;
            if (charCount <= 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                // State 0 transforms exactly one char, because the key is nonzero, and then
                // switches to state 1 to test whether the chunk is finished.
                if (state == 0) {
                    int currentKey = key;
                    char[] target = buffer;
                    int at = pos;
                    while (true) {
                        char ch = target[at];
                        int mask;
                        switch (pos % 7) {
                            case 0:
                                mask = 70;
                                break;
                            case 1:
                                mask = 91;
                                break;
                            case 2:
                                mask = 25;
                                break;
                            case 3:
                                mask = 119;
                                break;
                            case 4:
                                mask = 1;
                                break;
                            case 5:
                                mask = 55;
                                break;
                            default:
                                mask = 41;
                                break;
                        }
                        target[at] = (char) (ch ^ (currentKey ^ mask));
                        pos++;
                        if (key != 0) {
                            break;
                        }
                        currentKey = key;
                        target = buffer;
                        at = key;
                    }
                    state = 1;
                    continue;
                }
                // When pos reaches the chunk length, the buffer becomes the next table entry. The
                // table is assigned only after the last chunk, so it is never visible half filled.
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    decoded[index++] = value;
                    if ((offset += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(offset);
                        break;
                    }
                    strings = decoded;
                    break outer;
                }
                state = 0;
            }
        }
    }
}
