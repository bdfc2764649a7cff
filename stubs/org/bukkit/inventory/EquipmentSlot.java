// Stand-in for the Bukkit API (not the real server): the hand an interaction used.
package org.bukkit.inventory;

/** Equipment slots. */
public enum EquipmentSlot {
    HAND
}
