// Stand-in for the Bukkit API's CommandMap: the commands known to the server, by name and alias.
package org.bukkit.command;

import java.util.List;

public interface CommandMap {
    void registerAll(String fallbackPrefix, List<Command> commands);

    boolean register(String fallbackPrefix, Command command);

    boolean dispatch(CommandSender sender, String commandLine);

    void clearCommands();

    Command getCommand(String name);
}
