/*
 * A scheduler task that expands a typed alias into its configured command lines and runs each
 * through CommandDispatcher. run resolves args[0] to an alias through AliasConfig and checks the
 * player's permission for it. It prefers a list for the player's current world and then
 * substitutes placeholders: player name, arguments, argument count, and the coordinates and world
 * of online players. The prefix of each line chooses how it runs: as the player, as the console,
 * with CommandDispatcher's extra flag, repeated, delayed, or only when a comparison holds. When
 * built from a PlayerCommandPreprocessEvent, that event is cancelled after a permission failure or
 * once the lines have been processed.
 */
package com.welvinia.tokenenchant.command2;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;

import java.util.regex.Matcher;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class PlayerCommandRunner extends BukkitRunnable {
   
    /**
     * args[0] is the typed command token and the remaining entries are its arguments; run needs at
     * least one entry.
     */
    private String[] args;
    private AliasConfig scripts;
    /**
     * Null when built from a Player, in which case no cancellation happens.
     */
    private PlayerCommandPreprocessEvent commandEvent;
    private TokenEnchant plugin;
    private Player player;
   
    public PlayerCommandRunner(String[] args, TokenEnchant plugin, AliasConfig scripts, PlayerCommandPreprocessEvent commandEvent) {
        this.args = args;
        this.commandEvent = commandEvent;
        this.scripts = scripts;
        this.plugin = plugin;
        this.player = commandEvent.getPlayer();
    }
 
    public PlayerCommandRunner(String[] args, TokenEnchant plugin, AliasConfig scripts, Player player) {
        this.args = args;
        this.player = player;
        this.scripts = scripts;
        this.plugin = plugin;
        this.commandEvent = null;
    }
 
    @Override
    public void run() {
        String exec = args[0];
        if (exec.startsWith("")) {
            exec = exec.replaceFirst("", "");
        }
        // An unknown alias returns without cancelling the event, so the original command goes on
        // normally.
        exec = scripts.getAlias(exec);
        if (exec == null)
            return;
        // Without permission, a configured message is sent and the command is cancelled before any
        // line runs.
        if (!scripts.hasAliasPermission(player, exec)) {
            String msg = PluginConfig.getInstance().getMessage(strings[7]);
            PluginConfig.sendMessage(player, strings[13], msg);
            if (commandEvent != null)
                commandEvent.setCancelled(true);
            return;
        }
        // The world-specific list is used only when that key exists; otherwise the fixed fallback
        // key is used.
        String world = strings[24];
        if (scripts.hasAlias(exec + "" + player.getWorld().getName()))
            world = player.getWorld().getName();
        // Each configured line is processed on its own; an empty list runs nothing but still
        // cancels the event.
        for (String _cmd : scripts.getConfigSection().getStringList(exec + "" + world)) {
            String cmd = _cmd;
            // These are regex replacements, so each pattern is read as a regular expression.
            cmd = cmd.replaceAll(strings[23], strings[10])
                    .replaceAll(strings[28], strings[21])
                    .replaceAll(strings[14], strings[18])
                    .replaceAll("", "")
                    .replaceAll(strings[26], player.getName());
            // Arguments after the first are joined, each followed by a space: args ["x","a","b"]
            // gives "a b ". quoteReplacement keeps any $ or \ in them literal.
            if (args.length > 1) {
                StringBuilder nargs = new StringBuilder();
                for (int j = 1; j < args.length; j++) {
                    nargs.append(args[j]).append(" ");
                }
                cmd = cmd.replaceAll(strings[20], Matcher.quoteReplacement(nargs.toString()));
            }
            // Each argument, args[0] included, is substituted by its index, in ascending order.
            for (int x = 0; x < args.length; x++) {
                cmd = cmd.replaceAll("" + x, Matcher.quoteReplacement(args[x]));
            }
            // The count excludes the command token: three entries in args give "2".
            cmd = cmd.replaceAll(strings[5], String.valueOf(args.length - 1));
            // Online players are scanned only when a line contains one of the four markers. Each
            // player's name-prefixed placeholders become their block X, Y, Z and world name.
            if (cmd.contains(strings[1]) || cmd.contains(strings[19]) || cmd.contains(strings[25]) || cmd.contains(strings[22])) {
                for (Player target : Bukkit.getOnlinePlayers()) {
                    cmd = cmd.replaceAll(target.getName() + strings[30], String.valueOf(target.getLocation().getBlockX()))
                            .replaceAll(target.getName() + strings[2], String.valueOf(target.getLocation().getBlockY()))
                            .replaceAll(target.getName() + strings[17], String.valueOf(target.getLocation().getBlockZ()))
                            .replaceAll(target.getName() + strings[12], target.getWorld().getName());
                }
            }
            cmd = cmd.replaceAll(strings[6], "")
                    .replaceAll(strings[27], "")
                    .replaceAll(strings[3], "");
            // the line's prefix decides how and as whom the command is run
            if (cmd.startsWith("")) {
            	cmd = cmd.replaceFirst("", "");
                // Runs at once on the current thread; continue ensures only the first matching
                // branch handles the line.
                new CommandDispatcher(cmd, player, plugin, scripts).run();
                continue;
            }if (cmd.startsWith("")) {
            	cmd = cmd.replaceFirst("", "");
                new CommandDispatcher(cmd, Bukkit.getConsoleSender(), plugin, scripts).run();
                continue;
            }if (cmd.startsWith("")) {
            	cmd = cmd.replaceFirst("", "");
                // The same as running as the player, but using the five-argument constructor with
                // its flag set to true.
                new CommandDispatcher(cmd, player, plugin, scripts, true).run();
                continue;
            }if (cmd.startsWith(strings[9])) {
                // Here the line is passed whole, with its prefix left in place.
                new CommandDispatcher(cmd, player, plugin, scripts).run();
                continue;
            }if (cmd.startsWith(strings[4])) {
                // repeat the trailing command the given number of times
                String[]_split = cmd.split(" ", 4);
                // The line needs at least four space-separated parts and a numeric count, or run
                // ends with an exception. The third part is not used, and a count of zero or less
                // runs nothing. A count of 3 runs the tail three times.
                int num = Integer.valueOf(_split[1]);
                for (int o = 0;o < num; o++) {
                    // The tail is dispatched by the same prefix rules as a full line; a tail that
                    // matches none is skipped.
                    if (_split[3].startsWith("")) {
                    	String _cmd2 = _split[3].replaceFirst("", "");
                        new CommandDispatcher(_cmd2, player, plugin, scripts).run();
                    } else {
                        if (_split[3].startsWith("")) {
                            String _cmd2 = _split[3].replaceFirst("", "");
                            new CommandDispatcher(_cmd2, Bukkit.getConsoleSender(), plugin, scripts).run();
                        } else {
                            if (_split[3].startsWith("")) {
                            	String _cmd2 = _split[3].replaceFirst("", "");
                                new CommandDispatcher(_cmd2, player, plugin, scripts, true).run();
                            } else {
                                if (_split[3].startsWith(strings[16])) {
                                    new CommandDispatcher(_split[3], player, plugin, scripts).run();
                                }
                            }
                        }
                    }
                }
                continue;
            }
            if (cmd.startsWith(strings[29])) {
                // run the trailing command after a delay, converted to ticks by its unit
                String[]_split = cmd.split(" ", 4);
                // One unit word multiplies by 1200 (a minute at 20 ticks per second) and the other
                // by 20 (a second); any other word leaves the number as ticks. For example, 5 with
                // the seconds unit gives 100 ticks.
                long delay = Long.valueOf(_split[1]);
                if (_split[2].startsWith(""))
                    delay = delay * 1200L;
                else if (_split[2].startsWith(""))
                    delay = delay * 20L;
                if (_split[3].startsWith("")) {
                	String _cmd2 = _split[3].replaceFirst("", "");
                    // runTaskLater gives each delayed command its own scheduled task, so the lines
                    // after it run at once without waiting.
                    new CommandDispatcher(_cmd2, player, plugin, scripts).runTaskLater(plugin, delay);
                } else {
                    if (_split[3].startsWith("")) {
                        String _cmd2 = _split[3].replaceFirst("", "");
                        new CommandDispatcher(_cmd2, Bukkit.getConsoleSender(), plugin, scripts).runTaskLater(plugin, delay);
                    } else {
                        if (_split[3].startsWith("")) {
                        	String _cmd2 = _split[3].replaceFirst("", "");
                            new CommandDispatcher(_cmd2, player, plugin, scripts, true).runTaskLater(plugin, delay);
                        } else {
                            if (_split[3].startsWith(strings[16])) {
                                new CommandDispatcher(_split[3], player, plugin, scripts).runTaskLater(plugin, delay);
                            }
                        }
                    }
                }
                continue;
            }
            if (cmd.startsWith(strings[8])) {
                // compare two operands and run the trailing command if the comparison holds
                String[]_split = cmd.split(" ", 5);
                boolean run = false;
                String ex = _split[2];
                // the operator is matched by hash code first, then by its text
                switch (ex.hashCode()) {
                    // Each case value must equal the hashCode of the operator text tested inside
                    // it, or that operator can never match. An unknown operator leaves run false,
                    // and the ordering operators throw on non-numeric operands.
                    case 61:
                        if (ex.equals(""))
                            run = _split[1].equals(_split[3]);
                        break;
                    case 1084:
                        if (ex.equals(strings[15]))
                            run = !_split[1].equals(_split[3]);
                        break;
                    case 62:
                        if (ex.equals(""))
                            run = Double.valueOf(_split[1]) > Double.valueOf(_split[3]);
                        break;
                    case 1983:
                        if (ex.equals(strings[0]))
                            run = Double.valueOf(_split[1]) >= Double.valueOf(_split[3]);
                        break;
                    case 60:
                        if (ex.equals(""))
                            run = Double.valueOf(_split[1]) < Double.valueOf(_split[3]);
                        break;
                    case 1921:
                        if (ex.equals(strings[11]))
                            run = Double.valueOf(_split[1]) <= Double.valueOf(_split[3]);
                        break;
                }
                // The tail follows the same prefix rules as in the repeat and delay branches and
                // runs at once.
                if (run) {
                    if (_split[4].startsWith("")) {
                        String _cmd2 = _split[4].replaceFirst("", "");
                        new CommandDispatcher(_cmd2, player, plugin, scripts).run();
                    } else {
                        if (_split[4].startsWith("")) {
                        	String _cmd2 = _split[4].replaceFirst("", "");
                            new CommandDispatcher(_cmd2, Bukkit.getConsoleSender(), plugin, scripts).run();
                        } else {
                            if (_split[4].startsWith("")) {
                                String _cmd2 = _split[4].replaceFirst("", "");
                                new CommandDispatcher(_cmd2, player, plugin, scripts, true).run();
                            } else {
                                if (_split[4].startsWith(strings[16])) {
                                    new CommandDispatcher(_split[4], player, plugin, scripts).run();
                                }
                            }
                        }
                    }
                }
            }
        }
        // The event is cancelled after all lines have been handled or scheduled; delayed commands
        // may still be pending.
        if (commandEvent != null)
            commandEvent.setCancelled(true);
    }

    private static final String[] strings;

    // decodes two blocks of length-prefixed chunks, each XORed with the block's key and a seven-step pattern
    static {
        // Thirty-one slots prefilled so none is null, then decoded in two blocks, each with its
        // own key and starting chunk length.
        String[] table = new String[31];
        java.util.Arrays.fill(table, "");
        int count = 0;
        String data = "";
        int length = data.length();
        char chunkLength = 2;
        int key = 100;
        boolean lastBlock = false;
        int pos = -1;
        while (length > 0) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            int j = 0;
            do {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 60;
                        break;
                    case 1:
                        mask = 87;
                        break;
                    case 2:
                        mask = 80;
                        break;
                    case 3:
                        mask = 74;
                        break;
                    case 4:
                        mask = 1;
                        break;
                    case 5:
                        mask = 41;
                        break;
                    default:
                        mask = 46;
                        break;
                }
                // The mask cycles through seven values by position within the chunk, and is
                // combined with the block key.
                chars[j] = (char) (chars[j] ^ (key ^ mask));
                j++;
            } while (j < chars.length);
            table[count++] = new String(chars).intern();
            // The char right after a chunk gives the next chunk's length; when the data runs out,
            // the second block starts, and after it decoding ends.
            pos += chunkLength;
            if (pos < length) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            length = data.length();
            chunkLength = 3;
            key = 116;
            lastBlock = true;
            pos = -1;
        }
        strings = table;
    }
}
