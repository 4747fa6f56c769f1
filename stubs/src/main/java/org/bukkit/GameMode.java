// Stand-in for the Bukkit API's GameMode: how a player plays.
package org.bukkit;

/**
 * Only two of Bukkit's four modes are here: CREATIVE and ADVENTURE are absent.
 */
public enum GameMode {
    SURVIVAL,
    SPECTATOR
}
