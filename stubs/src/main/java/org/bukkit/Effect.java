// Stand-in for the Bukkit API's Effect: the visual and sound effects a world can play, looked up by name (none is named in the code).
package org.bukkit;

/**
 * No effects are declared, so Effect.valueOf throws for every name, where Bukkit's Effect has a
 * constant for each one.
 */
public enum Effect {
}
