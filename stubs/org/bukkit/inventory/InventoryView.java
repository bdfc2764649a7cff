// Stand-in for the Bukkit API (not the real server): an open screen (top inventory over the player's own).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** What a player sees: the top inventory, their own below it, and a title. */
public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    String getTitle();
}
