/*
 * Abstract base for plugin subcommands, combining Bukkit command handling and tab completion. Each
 * instance keeps the plugin and its parent RootCommand for subclasses to use. The argument helpers
 * scan the raw argument array left to right: they check for flags, pull integer values out of
 * prefixed arguments, and find the first argument that matches the shared regex. Subclasses supply
 * their label, which drives both command matching and the single tab-completion option.
 */
package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.TokenEnchant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.util.StringUtil;

abstract class BaseCommand implements TabExecutor {

    protected TokenEnchant plugin;

    protected RootCommand parent;

    protected BaseCommand(TokenEnchant plugin, RootCommand parent) {
        this.plugin = plugin;
        this.parent = parent;
    }

    protected abstract String getParentCommandName();

    protected abstract String getLabel();

    protected List<String> getTabOptions() {
        return new ArrayList<>();
    }

    private static Pattern pattern = Pattern.compile("");


    /**
     * Stops at the first argument equal to either marker; any exception during the scan, such as a
     * null array, leaves the result false.
     */
    protected boolean isSilent(String[] args) {
        boolean ok = false;

        try {
            for(String arg : args) {
                ok = arg.equals("") || arg.equals("");

                if(ok) {
                    break;
                }
            }
        } catch (Exception ex) { }

        return ok;
    }

    /**
     * The first argument carrying the prefix decides the result, even when a later argument would
     * parse.
     */
    protected int parseNumericArg(String[] args) {
        int i = -1;

        // a malformed value leaves the result at -1
        try {
            for(String arg : args) {
                if(arg.startsWith("")) {
                    i = Integer.parseInt(arg.split("")[1]);
                    break;
                }
            }
        } catch (Exception ex) { }

        return i;
    }

    /**
     * A null from findMatchingArg throws inside the try whether or not assertions are enabled, and
     * the catch leaves -1.
     */
    protected int parseIntArg(String[] args, int i) {
        int x = -1;
        String arg = findMatchingArg(args, i);

        try {
            assert arg != null;
            x = Integer.parseInt(arg.replace("", ""));
        } catch (Throwable ex) { }

        return x;
    }

    protected boolean hasArgPrefix(String[] args, int i) {
        String arg = findMatchingArg(args, i);

        if(arg == null) {
            return false;
        }

        return arg.startsWith("");
    }

    /**
     * Returns null when i is at or past the array length, or when no argument from i onward
     * contains a regex match.
     */
    protected String findMatchingArg(String[] args, int i) {
        for(int index = i; index < args.length; index++) {
            String arg = args[index];
            Matcher match = pattern.matcher(arg);

            if(match.find()) {
                return arg;
            }
        }

        return null;
    }


    /**
     * Case-insensitive prefix test, so trailing arguments after the label still count as a match.
     */
    protected boolean matchesCommand(Command command, String[] args) {
        String fullCommand = CommandUtil.joinArgs(command.getName(), args);
        String expectedCommand = (command.getName() + " " + getLabel());

        return fullCommand.toLowerCase().startsWith(expectedCommand.toLowerCase());
    }

    @Override
    public List<String> onTabComplete(CommandSender sender,
                                      Command command,
                                      String alias,
                                      String[] args) {
        // Only the first argument is completed; returning null lets Bukkit apply its default
        // completion.
        if(args.length > 1) {
            return null;
        }

        List<String> completions = new ArrayList<>();
        List<String> commands = Arrays.asList(getLabel());
        StringUtil.copyPartialMatches(args[0], commands, completions);

        return completions;
    }

}
