// Stand-in for the Bukkit API's TabExecutor: both runs and completes a command.
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
