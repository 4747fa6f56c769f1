/*
 * Implements an enchant subcommand. onCommand passes matching calls to handleCommand, which checks
 * permissions and reads an enchantment name, an optional target player and an optional level from
 * the arguments. It then either hands refundable enchantments to the EnchantManager singleton or
 * sends a configured text to the target. onTabComplete suggests the names of enchantments on the
 * item ChequeFinder returns for the player. Permission nodes, message keys and the command name
 * all come from the strings table built once in the static initializer, so every method depends on
 * its indices.
 */
package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.listeners.EnchantManager;
import com.welvinia.tokenenchant.player.loader.ChequeFinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.StringUtil;

class EnchantCommand3 extends TabCommand {

    /**
     * Filled once by the static block and read only by index, so reordering entries changes which
     * permission or message each method uses.
     */
    private static final String[] strings;
    static {

        String[] decoded = new String[11];

        // decodes the string table from two length-prefixed blocks
        {
            int counter = 0;
            String keys = "";
            int keySize = keys.length();
            // Length of the first chunk only; each later length is read from the character that
            // follows the chunk before it.
            int chunkSize = 19;
            int index = -1;
            int key = 62;
            boolean secondBlock = false;
            main:
            do {
                // The pre-increment steps past the length character, so each chunk starts one
                // position after it; with index at -1 the first chunk starts at 0.
                String chunk = keys.substring(++index, index + chunkSize);
                char[] cs = chunk.toCharArray();

                int j = 0;
                do {
                    char ch = cs[j];
                    int shift;
                    // Each character is XORed with key ^ shift, and shift repeats every seven
                    // positions, so position 8 uses the same shift as position 1.
                    switch (j % 7) {
                        case 0:
                            shift = 42;
                            break;
                        case 1:
                            shift = 6;
                            break;
                        case 2:
                            shift = 19;
                            break;
                        case 3:
                            shift = 78;
                            break;
                        case 4:
                            shift = 48;
                            break;
                        case 5:
                            shift = 11;
                            break;
                        default:
                            shift = 37;
                    }
                    cs[j] = (char) (ch ^ (key ^ shift));
                    j++;
                } while (j < cs.length);

                decoded[counter++] = new String(cs).intern();
                // Moves the cursor onto the length character; while that is still inside the
                // block, its char value becomes the next chunk size.
                if ((index += chunkSize) < keySize) {
                    chunkSize = keys.charAt(index);
                    continue;
                }
                if (secondBlock) {
                    break main;
                }

                // Resets the cursor and switches to the second block, which has its own first
                // chunk size and key; the flag makes the next end of block leave the loop.
                keys = "";
                keySize = keys.length();
                chunkSize = 25;
                index = -1;
                key = 67;
                secondBlock = true;

            } while (true);
            strings = decoded;
        }

    }

    public EnchantCommand3(TokenEnchant plugin, PluginContext context) {
        super(plugin, context);
    }

    @Override
    protected String getName2() {
        return strings[7].toLowerCase();
    }

    @Override
    protected String getUsage() {
        return strings[4];
    }

    @Override
    public boolean onCommand(CommandSender s, Command command, String string, String[] args) {
        // Calls that don't match still return true, so Bukkit sends no usage text for them.
        if (!matchesCommand(command, args)) {
            return true;
        }
        return handleCommand(s, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender s, Command command, String tag, String[] args) {

        // Players need the permission in strings[6], while console and remote console senders skip
        // that check; a null result lets Bukkit fall back to its default completion.
        if ((!(s instanceof Player) || !s.hasPermission(strings[6]))
            && !(s instanceof ConsoleCommandSender)
            && !(s instanceof RemoteConsoleCommandSender)) {
            return null;
        }

        List<String> completions = new ArrayList<>();

        switch (args.length) {
            case 1: {
                // the first argument is completed by the parent command
                completions = super.onTabComplete(s, command, tag, args);
                break;
            }
            default: {

                if (args.length > 1 && matchesCommand(command, args)) {

                    switch (args.length) {
                        case 2: {
                            // Console senders have no cheque item, so they get an empty list and
                            // no suggestions.
                            ItemStack cheque = null;
                            if (s instanceof Player) {
                                cheque = ChequeFinder.getItem((Player) s);
                            }

                            final List<String> enchants = new ArrayList<>();
                            if (cheque != null) {
                                // Each key of the returned map is cast to CEHandler to read its
                                // name; the levels are ignored.
                                plugin.getConf().getEnchantments(cheque, false).forEach((ceHandler, integer) -> {
                                    enchants.add(((CEHandler) ceHandler).getName());
                                });
                            }

                            // complete with the enchantments found on the player's item
                            StringUtil.copyPartialMatches(args[1], enchants, completions);
                            break;
                        }
                        case 3: {
                            // only an empty suggestion for the third argument
                            completions.add("");
                            break;
                        }
                    }
                }

            }
        }

        // Sorts whichever list was built, including the parent's, in natural order.
        Collections.sort(completions);

        return completions;
    }

    private boolean handleCommand(CommandSender sender, String[] args) {
        // Uses the same sender rule as tab completion but with the permission in strings[0]; this
        // is the only path that returns false.
        if ((!(sender instanceof Player) || !sender.hasPermission(strings[0]))
            && !(sender instanceof ConsoleCommandSender)
            && !(sender instanceof RemoteConsoleCommandSender)) {
            return false;
        }

        // Argument length check
        if (args.length < 2) {
            sender.sendMessage(plugin.getConf().getMessage(strings[5], strings[10]));
            return true;
        }

        // The sender is the default target
        Player target = (sender instanceof Player) ? (Player) sender : null;
        String enchant = null;
        int level = 1;
        // Argument counts other than 2, 3 and 4 leave enchant null, so the method stops at the
        // arguments check.
        switch (args.length) {
            case 2: {
                enchant = args[1];
                level = 1;
                break;
            }
            case 4: {
                final Player target2 = Bukkit.getPlayer(args[1]);

                // Naming another player, or any name from the console, needs the permission in
                // strings[9]; an offline name yields null, which passes here and is stopped by the
                // null target check below.
                if (target == null || target != target2) {
                    if (!sender.hasPermission(strings[9])) {
                        sender.sendMessage(plugin.getConf().getMessage(strings[5], strings[1]));
                        return true;
                    }
                }
                target = target2;
                enchant = args[2];
                level = 1;

                try {
                    // For example, "<player> sharpness 2" gives level 2, and a non-numeric level
                    // such as "abc" keeps level 1.
                    level = Integer.parseInt(args[3]);
                } catch (NumberFormatException e) {
                    // level stays 1
                }
                break;
            }
            case 3: {
                enchant = args[1];
                level = 1;

                try {
                    // Three arguments are read as enchantment and level; if the level isn't a
                    // number, they are reread as player and enchantment at level 1, under the
                    // permission in strings[3].
                    level = Integer.parseInt(args[2]);
                } catch (NumberFormatException e) {
                    final Player target2 = Bukkit.getPlayer(args[1]);

                    if (target == null || target != target2) {
                        if (!sender.hasPermission(strings[3])) {
                            sender.sendMessage(plugin.getConf().getMessage(strings[5], strings[1]));
                            return true;
                        }
                    }
                    target = target2;
                    enchant = args[2];
                    level = 1;
                }
                break;
            }
        }

        // Calculate real level
        if (level < 0) {
            // Negative levels are flipped, so -3 becomes 3, and zero passes unchanged.
            level = level * -1;
        }

        // Arguments check
        if (target == null || enchant == null) {
            return true;
        }

        // Refundable enchants are handed to the enchant manager
        final CEHandler eHandler = plugin.getConf().getHandler(enchant);
        // Unknown names, which give a null handler, and non-refundable ones skip the manager and
        // fall through to the message path.
        if (eHandler != null && eHandler.isRefundable()) {
            EnchantManager.getInstance().applyEnchant(target, enchant, level, true);
            return true;
        }

        // Send enchantment message
        final String message = plugin.getConf().getString(strings[8]);
        // Nothing is sent when the configured text is missing or empty.
        if (target == null || message == null || message.isEmpty()) {
            return true;
        }

        // Sends the configured text to the target with strings[2] as the other argument; no
        // enchantment is applied on this path.
        Config.sendMessage(target, strings[2], message);

        return true;
    }
}
