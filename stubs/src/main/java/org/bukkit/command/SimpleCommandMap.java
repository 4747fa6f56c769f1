// Stand-in for the Bukkit API's SimpleCommandMap: the server's command map; dispatches a typed line.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class SimpleCommandMap implements CommandMap {
    /**
     * Starts empty; Bukkit's map registers built-in commands such as version and plugins when
     * constructed.
     */
    protected final Map<String, Command> knownCommands = new LinkedHashMap<>();

    public void registerAll(String fallbackPrefix, List<Command> commands) {
        for (Command command : commands) {
            register(fallbackPrefix, command);
        }
    }

    public boolean register(String fallbackPrefix, Command command) {
        String name = command.getName().toLowerCase();
        boolean free = !knownCommands.containsKey(name);
        knownCommands.putIfAbsent(name, command);
        if (!fallbackPrefix.isEmpty()) {
            knownCommands.putIfAbsent(fallbackPrefix.toLowerCase() + ":" + name, command);
        }
        for (String alias : command.getAliases()) {
            knownCommands.putIfAbsent(alias.toLowerCase(), command);
        }
        return free;
    }

    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" ");
        Command command = getCommand(parts[0]);
        if (command == null) {
            return false;
        }
        // Exceptions thrown by the command propagate as they are; Bukkit wraps them in a
        // CommandException.
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    public void clearCommands() {
        knownCommands.clear();
    }

    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase());
    }

    public Collection<Command> getCommands() {
        return new ArrayList<>(new LinkedHashSet<>(knownCommands.values()));
    }
}
