// Stand-in for the Bukkit API (not the real server): slots holding item stacks (host.HostInventory).
package org.bukkit.inventory;

import java.util.HashMap;

/** A fixed number of slots; getItem returns the stored stack itself, so edits to it write through. */
public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    /** Stores a copy of the item (null or air clears the slot). */
    void setItem(int index, ItemStack item);

    /** Merges into similar stacks, then fills empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** Removes the given amounts of similar stacks; returns what could not be removed. */
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);

    /** The first empty storage slot, or -1. */
    int firstEmpty();

    ItemStack[] getStorageContents();

    void clear();

    InventoryHolder getHolder();
}
