// Stand-in for the Bukkit API's CommandMap: the commands known to the server, by name and alias.
package org.bukkit.command;

/**
 * Empty here; Bukkit's interface declares register, dispatch and getCommand.
 */
public interface CommandMap {
}
