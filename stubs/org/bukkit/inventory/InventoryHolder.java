// Stand-in for the Bukkit API (not the real server): something that owns an inventory.
package org.bukkit.inventory;

/** Owner of an inventory (chest, player, or a plug-in's screen object). */
public interface InventoryHolder {
    Inventory getInventory();
}
