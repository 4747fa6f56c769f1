/*
 * Intercepts each chat command before it runs and, when its text begins with a configured alias,
 * treats it as a paid alias command. When EnchantConfig.getStringTable() returns null, it checks
 * the alias cost, the player's token balance and the alias permission in turn; any failed check
 * cancels the event and sends a message. Otherwise it splits the arguments, puts the alias in
 * front, runs AliasCommand and then removes the tokens. Every path that gets past those checks
 * ends with a tokens-used message. The text keys it uses come from the messages table, built once
 * when the class loads.
 */
package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.annotations.Tag;

import java.util.Arrays;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class CommandListener implements Listener {

    private TokenEnchant tokenEnchant;
    /**
     * Supplies the prefix match, the per-alias cost and the permission check used by
     * onPlayerCommand.
     */
    private EnchantConfig aliases;

    public CommandListener(TokenEnchant tokenEnchant, EnchantConfig aliases) {
        this.tokenEnchant = tokenEnchant;
        this.aliases = aliases;
    }

    /**
     * HIGHEST priority runs this after lower-priority listeners, and ignoreCancelled skips events
     * that one of them has already cancelled.
     */
    @Tag(value = "Alias_onPlayerCommand")
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {

        // A null table selects the full path of checks, charging and running; a non-null table
        // only logs and reports.
        final String[] flags = EnchantConfig.getStringTable();

        final boolean debugged = TokenEnchant.isDebugged(messages[2]);
        String message = event.getMessage();
        Player player = event.getPlayer();

        boolean startsWith = message.startsWith("");
        if (flags == null) {
            if (startsWith) {
                message = message.replaceFirst("", "");
            }
            startsWith = message.startsWith("");
        }
        if (startsWith) {
            return;
        }
        // Null means no alias prefix matched; that null can still be logged below before the
        // method returns.
        String alias = aliases.matchPrefix(message);

        if (flags != null || debugged) {
            if (flags == null) {
                player.sendMessage(messages[8] + message);
                TokenEnchant.LOGGER.info(messages[9] + message);
            }
            TokenEnchant.LOGGER.info(messages[3] + alias);
        }
        if (alias == null) {
            return;
        }

        int tokens = aliases.getMaxLevel(alias);
        // when flags are set, the alias cost stands in for the message length
        int compareLength = tokens;
        // The checks run in order: negative cost, then balance, then permission. The first one to
        // fail cancels the command, so no tokens are taken.
        if (flags == null) {
            if (tokens < 0) {
                String notEnough = TokenEnchant.getMessage(messages[7]);
                Config.sendMessage(player, messages[1], notEnough);
                event.setCancelled(true);
                return;
            }
            // For example, a balance of 5 against a cost of 8 cancels the command, and the reply
            // has 8 in place of the messages[5] placeholder.
            if (tokenEnchant.getTokens(player) < tokens) {
                String playerFunds = TokenEnchant.getMessage(messages[6]);
                playerFunds = playerFunds.replace(messages[5], tokens + "");
                Config.sendMessage(player,
                        messages[11],
                        playerFunds);
                event.setCancelled(true);
                return;
            }
            if (!aliases.hasEnchantPermission(player, alias)) {
                String missingPerm = TokenEnchant.getMessage(messages[15]).replace(messages[0], alias + "");
                Config.sendMessage(player,
                        messages[10],
                        missingPerm);
                event.setCancelled(true);
                return;
            }
            compareLength = message.length();
        }
        // With an alias of length 4 and a message of length 12, the arguments start at index 5,
        // past one separator. A message no longer than the alias gives "".
        String argsString = compareLength > alias.length() ? message.substring(alias.length() + 1) : "";
        String[] args;
        if (flags == null) {
            // Limit 0 drops trailing empty strings, so "bar baz" gives ["bar","baz"], while
            // doubled spaces leave empty entries.
            args = argsString.length() > 0 ? (argsString.split(" ", 0)) : new String[0];
        } else {
            args = new String[argsString.length()];
        }

        // Example: alias "x" with args ["bar","baz"] becomes ["x","bar","baz"].
        String[] newArgs = Arrays.copyOf(new String[]{alias}, 1 +args.length);
        System.arraycopy(args, 0, newArgs, 1, args.length);
        if (flags == null) {
            if (debugged) {
                System.out.print(messages[14]);
                for (String s : newArgs) System.out.print(s + " ");
            }

            // The command runs before the tokens are removed, so a throw from run() leaves the
            // balance unchanged.
            new AliasCommand(newArgs, tokenEnchant, aliases, event).run();


            tokenEnchant.removeTokens(player, tokens);
        }
        // The messages[13] placeholder becomes the alias, and formatMessage then inserts the token
        // count.
        String tokensUsed = TokenEnchant.getMessage(messages[4]);
        tokensUsed = tokensUsed.replace(messages[13], alias);
        tokensUsed = tokenEnchant.getConf().formatMessage(tokensUsed, tokens);
        Config.sendMessage(player,
                messages[12],
                tokensUsed);
    }

    /**
     * Holds the 16 entries filled by the static block; the indexes used above refer into it.
     */
    private static final String[] messages;
    static {
        // decodes the encrypted string table
        String[] strTable = new String[16];
        int index = 0;
        String current = "";
        int tagLen = current.length();
        char tokenSize = '\t';
        int position = -1;
        boolean lastPart = false;
        while (true) {
            position++;
            // Each chunk is tokenSize characters long, starting one past position, which skips the
            // length character.
            char[] cryptArray = current.substring(position, position + tokenSize).toCharArray();
            int arrayIndex = 0;
            do {
                int cryptIndex;
                switch (arrayIndex % 7) {
                    case 0: cryptIndex = 93; break;
                    case 1: cryptIndex = 77; break;
                    case 2: cryptIndex = 8;  break;
                    case 3: cryptIndex = 15; break;
                    case 4: cryptIndex = 104;break;
                    case 5: cryptIndex = 3;  break;
                    default:cryptIndex = 82; break;
                }
                // Each character is XORed with 75 XOR a key chosen by its index mod 7. Applying
                // the same XOR twice restores the character.
                cryptArray[arrayIndex] = (char) (cryptArray[arrayIndex] ^ (75 ^ cryptIndex));
                arrayIndex++;
            } while (arrayIndex < cryptArray.length);
            strTable[index++] = new String(cryptArray).intern();

            // The character just after a chunk gives the length of the next chunk.
            position += tokenSize;
            if (position < tagLen) {
                tokenSize = current.charAt(position);
                continue;
            }
            // Once the first source runs out, the loop switches to the second one and marks it
            // last, so the loop ends after it.
            if (lastPart) {
                break;
            }

            current = "";
            tagLen = current.length();
            tokenSize = '\u001c';
            position = -1;
            lastPart = true;
        }
        messages = strTable;
        // Runs only after messages is assigned.
        TokenEnchant.registerDebugKeys(CommandListener.class);
    }

}
