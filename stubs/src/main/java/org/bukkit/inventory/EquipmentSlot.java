// Stand-in for the Bukkit API's EquipmentSlot: the hand (or other slot) an action comes from.
package org.bukkit.inventory;

/**
 * Only the hands are listed; Bukkit's enum also has the armour slots.
 */
public enum EquipmentSlot {
    HAND,
    OFF_HAND
}
