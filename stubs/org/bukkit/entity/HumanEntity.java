// Stand-in for the Bukkit API (not the real server): a human entity with inventories and an open view.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** A human: own inventory plus the screen it has open. */
public interface HumanEntity extends InventoryHolder {
    String getName();

    @Override
    PlayerInventory getInventory();

    /** The open view; the player's own (crafting) view when no screen is open. */
    InventoryView getOpenInventory();

    /** Opens a screen; a screen already open is closed first (InventoryCloseEvent). */
    InventoryView openInventory(Inventory inventory);

    /** Closes the open screen, firing InventoryCloseEvent before returning. */
    void closeInventory();
}
