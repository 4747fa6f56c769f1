/*
 * Intercepts player commands, maps the typed text to a configured alias and charges tokens for
 * running it. While the cached string array is null, a command must pass three gates in order: a
 * non-negative cost, enough tokens, then alias permission. Any failure sends a configured message
 * and cancels the event. A command that passes is split into words and handed with the event to
 * PlayerCommandRunner, and the cost is removed after that run. A confirmation message with the
 * command and cost filled in follows, using message keys from the strings table built when the
 * class loads.
 */
package com.welvinia.tokenenchant.command2;

import com.welvinia.tokenenchant.MessageType;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.util.text.message.MessageSender;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class CommandListener implements Listener
{
    private TokenEnchant plugin;
    private AliasConfig rules;
    /**
     * Eleven entries filled by the static initializer and read by fixed index as message keys and
     * placeholder tokens.
     */
    private static final String[] strings;
    
    public CommandListener(final TokenEnchant plugin, final AliasConfig rules) {
        this.plugin = plugin;
        this.rules = rules;
    }
    
    /**
     * HIGHEST runs this after lower-priority listeners, and ignoreCancelled skips events that
     * another listener has already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommandPreprocess(final PlayerCommandPreprocessEvent event) {
        // control value; the regular checks and the command run only happen while it is null
        final String[] flowFlag = AliasConfig.getCachedStrings();
        String message = event.getMessage();
        final Player player = event.getPlayer();
        if (flowFlag == null && message.startsWith("")) {
            message = message.replaceFirst("", "");
        }
        if (message.startsWith("")) {
            return;
        }
        // A null result ends handling below without cancelling the event, so the typed command
        // goes through unchanged.
        final String command = this.rules.resolveAlias(message);
        if (flowFlag != null || TokenEnchant.debug()) {
            if (flowFlag == null) {
                player.sendMessage(CommandListener.strings[5] + message);
                TokenEnchant.LOGGER.info(CommandListener.strings[7] + message);
            }
            TokenEnchant.LOGGER.info(CommandListener.strings[2] + command);
        }
        if (command == null) {
            return;
        }
        // A negative cost is treated as an alias that cannot be bought and is refused at the first
        // gate.
        final int cost = this.rules.getCost(command);
        final String arguments;
        if (flowFlag == null) {
            if (cost < 0) {
                MessageSender.send(player, TokenEnchant.getMessage(CommandListener.strings[8]).replace('&', ChatColor.COLOR_CHAR),
                        MessageType.DEFAULT);
                event.setCancelled(true);
                return;
            }
            // The balance is checked before permission, so a player lacking both sees only the
            // token message.
            if (this.plugin.getTokens(player) < cost) {
                MessageSender.send(player,
                        TokenEnchant.getMessage(CommandListener.strings[0]).replace(CommandListener.strings[10], "" + cost).replace('&', ChatColor.COLOR_CHAR),
                        MessageType.DEFAULT);
                event.setCancelled(true);
                return;
            }
            if (!this.rules.hasAliasPermission(player, command)) {
                MessageSender.send(player,
                        TokenEnchant.getMessage(CommandListener.strings[9]).replace(CommandListener.strings[3], "" + command).replace('&', ChatColor.COLOR_CHAR),
                        MessageType.DEFAULT);
                event.setCancelled(true);
                return;
            }
            // Takes the text after the command name and one separator, e.g. command "fly" in
            // message "fly on" (length 6 > 3) gives substring(4) = "on"; a message no longer than
            // the command yields no arguments.
            arguments = message.length() > command.length() ? message.substring(command.length() + 1) : "";
        } else {
            arguments = cost > command.length() ? message.substring(command.length() + 1) : "";
        }
        final String[] argumentArray;
        if (flowFlag == null && arguments.length() > 0) {
            // A split limit of 0 drops trailing empty strings, so "on off" becomes ["on", "off"].
            argumentArray = arguments.split(" ", 0);
        } else {
            argumentArray = new String[arguments.length()];
        }
        // Slot 0 holds the resolved command and the words follow, e.g. {"fly", "on"}.
        final String[] commandArgs = new String[1 + argumentArray.length];
        commandArgs[0] = command;
        System.arraycopy(argumentArray, 0, commandArgs, 1, argumentArray.length);
        if (flowFlag == null) {
            if (TokenEnchant.debug()) {
                System.out.print(CommandListener.strings[4]);
                for (final String part : commandArgs) {
                    System.out.print(part + " ");
                }
            }
            new PlayerCommandRunner(commandArgs, this.plugin, this.rules, event).run();
            // Tokens are removed only after the runner returns; an exception thrown from run()
            // would propagate and skip this removal.
            this.plugin.removeTokens(player, cost);
        }
        // The command name replaces its placeholder here, and formatTokens then inserts the cost.
        final String done = TokenEnchant.getMessage(CommandListener.strings[6]).replace(CommandListener.strings[1], command);
        MessageSender.send(player, this.plugin.getConf().formatTokens(done, cost).replace('&', ChatColor.COLOR_CHAR),
                MessageType.DEFAULT);
    }
    
    // decodes the message keys from two encoded blocks of length-prefixed chunks
    static {
        final String[] decoded = new String[11];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 15;
        int position = -1;
        int key = 108;
        boolean secondPart = false;
        // Each chunk is XORed character by character with key ^ mask, where mask cycles through
        // seven values by index % 7. After a chunk, the character at the current position gives
        // the next chunk's length. The first block uses key 108 and starts with a chunk length of
        // 15. Once it is used up, the loop switches to the second block, which uses key 29 and a
        // starting chunk length of 14. A block with zero length skips the loop body entirely.
        while (dataLength > 0) {
            // Steps past the length-prefix character, or from -1 to 0 for a block's first chunk.
            ++position;
            final char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                final int mask;
                switch (index % 7) {
                    case 0:
                        mask = 41;
                        break;
                    case 1:
                        mask = 1;
                        break;
                    case 2:
                        mask = 12;
                        break;
                    case 3:
                        mask = 107;
                        break;
                    case 4:
                        mask = 83;
                        break;
                    case 5:
                        mask = 94;
                        break;
                    default:
                        mask = 62;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                ++index;
            } while (index < chars.length);
            // Slots never written keep the empty strings set by Arrays.fill.
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            // The position now points at the length character of the next chunk, if there is one.
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = 14;
            position = -1;
            key = 29;
            secondPart = true;
        }
        strings = decoded;
    }
}
