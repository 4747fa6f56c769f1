// Stand-in for the Bukkit API's Action: what a player's click hit.
package org.bukkit.event.block;

/**
 * Fewer constants than Bukkit, which also has LEFT_CLICK_AIR and PHYSICAL.
 */
public enum Action {
    LEFT_CLICK_BLOCK,
    RIGHT_CLICK_BLOCK,
    RIGHT_CLICK_AIR
}
