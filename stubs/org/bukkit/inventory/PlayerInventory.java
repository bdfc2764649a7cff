// Stand-in for the Bukkit API (not the real server): a player's 41 slots (36 storage, 4 armour, off-hand).
package org.bukkit.inventory;

/** Player inventory: slots 0-8 hotbar, 9-35 main, 36-39 armour, 40 off-hand. */
public interface PlayerInventory extends Inventory {
    int getHeldItemSlot();

    /** The held stack (write-through), or an AIR stack when the hand is empty. */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);
}
