// Stand-in for the Bukkit API (not the real server): holder of a two-block chest inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Two chests sharing one inventory. */
public class DoubleChest implements InventoryHolder {
    private final InventoryHolder left;
    private final InventoryHolder right;
    private final Inventory inventory;

    public DoubleChest(InventoryHolder left, InventoryHolder right, Inventory inventory) {
        this.left = left;
        this.right = right;
        this.inventory = inventory;
    }

    public InventoryHolder getLeftSide() {
        return left;
    }

    public InventoryHolder getRightSide() {
        return right;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
