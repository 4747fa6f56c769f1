// Stand-in for the Bukkit API's OfflinePlayer: a player known to the server, online or not.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Only five of Bukkit's OfflinePlayer methods are here; there are no ban, op, whitelist or
 * location calls.
 */
public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean hasPlayedBefore();

    boolean isOnline();

    /** The online player, or null when offline. */
    Player getPlayer();
}
