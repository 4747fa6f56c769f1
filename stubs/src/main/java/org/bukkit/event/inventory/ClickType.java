// Stand-in for the Bukkit API's ClickType: how a slot was clicked.
package org.bukkit.event.inventory;

/**
 * Only two of Bukkit's click types.
 */
public enum ClickType {
    LEFT,
    NUMBER_KEY
}
