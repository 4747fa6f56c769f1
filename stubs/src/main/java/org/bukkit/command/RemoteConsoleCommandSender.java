// Stand-in for the Bukkit API's RemoteConsoleCommandSender: a remote console as a command sender.
package org.bukkit.command;

public interface RemoteConsoleCommandSender extends CommandSender {
}
