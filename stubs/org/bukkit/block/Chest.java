// Stand-in for the Bukkit API (not the real server): chest block state, also the holder of the chest inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** A chest; {@link #getInventory()} is the block's live inventory. */
public interface Chest extends BlockState, InventoryHolder {
    @Override
    Inventory getInventory();
}
