/*
 * Expands a configured alias into a list of command lines and runs each one, as a BukkitRunnable
 * built either from an intercepted command event or directly for a player. run() resolves the
 * typed name through EnchantAliases unless the static marker there is set, checks the player's
 * permission, and picks a world-specific or default list section. It then fills placeholders in
 * each line with arguments, the player's name, the argument count and online players' positions.
 * Each finished line goes to CommandTask according to its prefix: directly, repeated, after a
 * delay, or only when a comparison holds. A static string table, filled once by decodeInto and
 * mask, supplies the tokens used throughout, and the source event, when there is one, is cancelled
 * at the end.
 */
package com.welvinia.tokenenchant.command2;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.lib.util.Messenger2;
import com.welvinia.tokenenchant.remap.CacheHolder;

import java.util.regex.Matcher;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class CommandTask2 extends BukkitRunnable {

    /**
     * args[0] is the typed command name and later elements are its arguments; run() reads args[0]
     * unconditionally, so the array must not be empty.
     */
    private String[] args;
    /**
     * Null when built with the player-only constructor; run() checks it before each cancel.
     */
    private PlayerCommandPreprocessEvent event;
    private Player player;
    private EnchantAliases config;
    private TokenEnchant plugin;
    /**
     * Thirty slots filled once in the static block and only read afterwards, by fixed index, in
     * run().
     */
    private static final String[] encodedStrings;

    static {
        String[] strings = new String[30];
        int count = decodeInto(strings, 0, "", 68);
        // Starts writing at the count the first call returned, so both packed strings fill one
        // contiguous run of slots, each with its own seed.
        decodeInto(strings, count, "", 70);
        encodedStrings = strings;
    }

    /**
     * Takes the player from the event, and may set the marker in EnchantAliases, which is static
     * state that every later run() reads.
     */
    public CommandTask2(String[] args, TokenEnchant plugin, EnchantAliases config, PlayerCommandPreprocessEvent event) {
        this.args = args;
        this.event = event;
        this.config = config;
        this.plugin = plugin;
        this.player = event.getPlayer();
        if (CacheHolder.isActive())
            EnchantAliases.setMarker("");
    }

    /**
     * With no event, neither the permission-denied path nor the end of run() has anything to
     * cancel.
     */
    public CommandTask2(String[] args, TokenEnchant plugin, EnchantAliases config, Player player) {
        this.args = args;
        this.player = player;
        this.config = config;
        this.plugin = plugin;
        this.event = null;
    }

    @Override
    public void run() {
        // Read once, so the same marker value decides resolution, the permission branch and the
        // loop for this whole run.
        String marker = EnchantAliases.getMarker();
        String commandName = this.args[0];
        if (marker == null) {
            if (commandName.startsWith("")) {
                commandName = commandName.replaceFirst("", "");
            }
            // Alias resolution happens only when no marker is set; a null result ends run() on the
            // next line without cancelling anything.
            commandName = this.config.resolve(commandName);
        }
        if (commandName == null) return;
        // Computed in every case, but acted on only when the marker is null.
        boolean allowed = this.config.canUse(this.player, commandName);
        // Default list section, used unless a world-specific entry exists.
        String section = encodedStrings[17];
        if (marker == null) {
            if (!allowed) {
                Messenger2.MessageSender.send(this.player, encodedStrings[13], Config.DEFAULT_MESSAGE);
                if (this.event != null) {
                    this.event.setCancelled(true);
                }
                return;
            }
            // an entry for the player's world is used instead of the default one when present
            if (this.config.containsAlias(commandName + "" + this.player.getWorld().getName())) {
                // The world name becomes the section suffix, so per-world lists take priority over
                // the default.
                section = this.player.getWorld().getName();
            }
        }
        // Bukkit's getStringList returns an empty list for a missing path, so an unknown key runs
        // nothing and only cancels the event.
        for (String command : this.config.getEnchantSection().getStringList(commandName + "" + section)) {
            // Each replaceAll treats its first argument as a regular expression, and the
            // replacements apply in chain order, so a later token can match text inserted by an
            // earlier one.
            String formattedCommand = command.replaceAll(encodedStrings[20], encodedStrings[2])
                    .replaceAll(encodedStrings[3], encodedStrings[11])
                    .replaceAll(encodedStrings[28], encodedStrings[12])
                    .replaceAll("", "")
                    .replaceAll(encodedStrings[14], this.player.getName());
            if (marker != null) break;
            if (this.args.length > 1) {
                // Joins every argument after the name, each followed by a space; for args
                // ["kit","a","b"] this gives "a b ".
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i < this.args.length; ++i) {
                    sb.append(this.args[i]).append(" ");
                }
                // quoteReplacement keeps $ and \ typed by the player literal instead of being read
                // as group references.
                formattedCommand = formattedCommand.replaceAll(encodedStrings[0], Matcher.quoteReplacement(sb.toString()));
            }
            // Substitutes each positional argument in turn, starting at index 0, the command name
            // itself.
            for (int i = 0; i < this.args.length; ++i) {
                formattedCommand = formattedCommand.replaceAll("" + i, Matcher.quoteReplacement(this.args[i]));
            }
            // The count excludes the name: for ["kit","a","b"] it inserts 2.
            formattedCommand = formattedCommand.replaceAll(encodedStrings[16], String.valueOf(this.args.length - 1));
            // The scan over online players happens only when one of four tokens appears, which
            // spares the per-player replacements for lines that need none.
            if (formattedCommand.contains(encodedStrings[24]) || formattedCommand.contains(encodedStrings[1]) || formattedCommand.contains(encodedStrings[21]) || formattedCommand.contains(encodedStrings[15])) {
                for (Player all : Bukkit.getOnlinePlayers()) {
                    // Each online player's name followed by a suffix becomes that player's block
                    // X, Y, Z or world name.
                    formattedCommand = formattedCommand.replaceAll(all.getName() + encodedStrings[8], String.valueOf(all.getLocation().getBlockX())).replaceAll(all.getName() + encodedStrings[6], String.valueOf(all.getLocation().getBlockY())).replaceAll(all.getName() + encodedStrings[29], String.valueOf(all.getLocation().getBlockZ())).replaceAll(all.getName() + encodedStrings[9], all.getWorld().getName());
                }
            }
            // Removes three leftover tokens after all substitution is done.
            formattedCommand = formattedCommand.replaceAll(encodedStrings[25], "").replaceAll(encodedStrings[10], "").replaceAll(encodedStrings[22], "");

            // The prefix decides the CommandTask: run as the player, as the console sender, or as
            // the player with the extra true flag; run() executes it at once on the current
            // thread.
            if (formattedCommand.startsWith("")) {
                formattedCommand = formattedCommand.replaceFirst("", "");
                new CommandTask(formattedCommand, this.player, this.plugin, this.config).run();
            } else if (formattedCommand.startsWith("")) {
                formattedCommand = formattedCommand.replaceFirst("", "");
                new CommandTask(formattedCommand, Bukkit.getConsoleSender(), this.plugin, this.config).run();
            } else if (formattedCommand.startsWith("")) {
                formattedCommand = formattedCommand.replaceFirst("", "");
                new CommandTask(formattedCommand, this.player, this.plugin, this.config, true).run();
            } else if (formattedCommand.startsWith(encodedStrings[23])) {
                new CommandTask(formattedCommand, this.player, this.plugin, this.config).run();
            } else if (formattedCommand.startsWith(encodedStrings[18])) {
                // split[1] is the repeat count, split[3] the command to repeat
                String[] split = formattedCommand.split(" ", 4);
                // A non-numeric count throws NumberFormatException; a count of zero or less runs
                // nothing.
                int n = Integer.valueOf(split[1]);
                for (int j = 0; j < n; ++j) {
                    if (split[3].startsWith("")) {
                        String repeated = split[3].replaceFirst("", "");
                        new CommandTask(repeated, this.player, this.plugin, this.config).run();
                    } else if (split[3].startsWith("")) {
                        String repeated = split[3].replaceFirst("", "");
                        new CommandTask(repeated, Bukkit.getConsoleSender(), this.plugin, this.config).run();
                    } else if (split[3].startsWith("")) {
                        String repeated = split[3].replaceFirst("", "");
                        new CommandTask(repeated, this.player, this.plugin, this.config, true).run();
                    } else if (split[3].startsWith(encodedStrings[19])) {
                        new CommandTask(formattedCommand, this.player, this.plugin, this.config).run();
                    }
                }
            } else if (formattedCommand.startsWith(encodedStrings[5])) {
                // split[1] is the delay, scaled to ticks by the unit in split[2]
                String[] split = formattedCommand.split(" ", 4);
                // The delay is parsed as a long; for example, 3 with the first unit becomes 3600
                // ticks and with the second 60, while any other unit leaves it as given.
                long ticks = Long.valueOf(split[1]);
                if (split[2].startsWith("")) {
                    ticks *= 1200L;
                } else if (split[2].startsWith("")) {
                    ticks *= 20L;
                }
                if (split[3].startsWith("")) {
                    String delayed = split[3].replaceFirst("", "");
                    // runTaskLater schedules the task on the plugin's scheduler, so it runs after
                    // this method returns.
                    new CommandTask(delayed, this.player, this.plugin, this.config).runTaskLater(this.plugin, ticks);
                } else if (split[3].startsWith("")) {
                    String delayed = split[3].replaceFirst("", "");
                    new CommandTask(delayed, Bukkit.getConsoleSender(), this.plugin, this.config).runTaskLater(this.plugin, ticks);
                } else if (split[3].startsWith("")) {
                    String delayed = split[3].replaceFirst("", "");
                    new CommandTask(delayed, this.player, this.plugin, this.config, true).runTaskLater(this.plugin, ticks);
                } else if (split[3].startsWith(encodedStrings[19])) {
                    new CommandTask(formattedCommand, this.player, this.plugin, this.config).run();
                }
            } else if (formattedCommand.startsWith(encodedStrings[7])) {
                // compares split[1] with split[3] using the operator in split[2], then runs split[4]
                String[] split = formattedCommand.split(" ", 5);
                String operator = split[2];
                int op = -1;
                // Switching on hashCode and then confirming with equals maps the operator to op 0
                // to 5; any other operator leaves op at -1, so matches stays false and nothing
                // runs.
                switch (operator.hashCode()) {
                    case 61:
                        if (operator.equals("")) op = 0;
                        break;
                    case 1084:
                        if (operator.equals(encodedStrings[27])) op = 1;
                        break;
                    case 62:
                        if (operator.equals("")) op = 2;
                        break;
                    case 1983:
                        if (operator.equals(encodedStrings[26])) op = 3;
                        break;
                    case 60:
                        if (operator.equals("")) op = 4;
                        break;
                    case 1921:
                        if (operator.equals(encodedStrings[4])) op = 5;
                        break;
                    default:
                        break;
                }
                boolean matches = false;
                // Ops 0 and 1 compare the operands as text; ops 2 to 5 compare them as numbers, so
                // "10" against "9.5" with op 2 holds because 10 > 9.5.
                switch (op) {
                    case 0:
                        matches = split[1].equals(split[3]);
                        break;
                    case 1:
                        matches = !split[1].equals(split[3]);
                        break;
                    case 2: {
                        // Double.valueOf throws NumberFormatException if either operand is not
                        // numeric.
                        double left = Double.valueOf(split[1]);
                        double right = Double.valueOf(split[3]);
                        matches = left > right;
                        break;
                    }
                    case 3: {
                        double left = Double.valueOf(split[1]);
                        double right = Double.valueOf(split[3]);
                        matches = left >= right;
                        break;
                    }
                    case 4: {
                        double left = Double.valueOf(split[1]);
                        double right = Double.valueOf(split[3]);
                        matches = left < right;
                        break;
                    }
                    case 5: {
                        double left = Double.valueOf(split[1]);
                        double right = Double.valueOf(split[3]);
                        matches = left <= right;
                        break;
                    }
                    default:
                        break;
                }
                if (matches) {
                    if (split[4].startsWith("")) {
                        String conditional = split[4].replaceFirst("", "");
                        new CommandTask(conditional, this.player, this.plugin, this.config).run();
                    } else if (split[4].startsWith("")) {
                        String conditional = split[4].replaceFirst("", "");
                        new CommandTask(conditional, Bukkit.getConsoleSender(), this.plugin, this.config).run();
                    } else if (split[4].startsWith("")) {
                        String conditional = split[4].replaceFirst("", "");
                        new CommandTask(conditional, this.player, this.plugin, this.config, true).run();
                    } else if (split[4].startsWith(encodedStrings[19])) {
                        new CommandTask(formattedCommand, this.player, this.plugin, this.config).run();
                    }
                }
            }
        }
        // Cancelling the preprocess event stops the server from handling the originally typed
        // command after its alias has run.
        if (this.event != null) {
            this.event.setCancelled(true);
        }
    }

    // Each packed string holds length-prefixed chunks; the first chunk is two chars long.
    private static int decodeInto(String[] out, int count, String packed, int seed) {
        // Reads chunks in a loop: each is unmasked, stored, and followed by one character giving
        // the next chunk's length, until the end of the packed string.
        int length = packed.length();
        int chunkLength = 2;
        int pos = -1;
        while (true) {
            // Steps past the length character; the first pass moves from -1 to 0 because there is
            // no length character before the first chunk.
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int i = 0;
            do {
                // Each char is XORed with seed ^ mask(i); for seed 68 at i = 8, mask gives 34 and
                // the key is 68 ^ 34 = 102.
                chars[i] = (char) (chars[i] ^ (seed ^ mask(i)));
                i++;
            } while (i < chars.length);
            // Interning lets later equals checks and map lookups share one instance per distinct
            // value.
            out[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= length) {
                // Returns the next free slot, which the static block passes to the second call.
                return count;
            }
            // The length character's numeric char value is the size of the following chunk.
            chunkLength = packed.charAt(pos);
        }
    }

    private static int mask(int index) {
        // The key cycles with period 7 over the character index within a chunk, restarting at 0
        // for each chunk.
        switch (index % 7) {
            case 0:
                return 46;
            case 1:
                return 34;
            case 2:
                return 107;
            case 3:
                return 109;
            case 4:
                return 120;
            case 5:
                return 11;
            default:
                return 1;
        }
    }
}
