// Stand-in for the Bukkit API's Sound: the sounds a player can be played, looked up by name.
package org.bukkit;

public enum Sound {
}
