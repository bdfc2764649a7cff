// Stand-in for the server (not a real Bukkit server): a player's 41-slot inventory.
package host;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** 36 storage slots (0-8 hotbar), 4 armour slots and the off-hand; a held hotbar slot. */
public class HostPlayerInventory extends HostInventory implements PlayerInventory {
    private int heldSlot;

    public HostPlayerInventory(HostPlayer owner) {
        super(owner, 41, "Inventory");
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    @Override
    public int getHeldItemSlot() {
        return heldSlot;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        heldSlot = slot;
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack s = getItem(heldSlot);
        return s == null ? new ItemStack(Material.AIR) : s;
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    /** Copies every slot and the held slot from another player inventory (rejoin). */
    void copyFrom(HostPlayerInventory other) {
        for (int i = 0; i < getSize(); i++) {
            setItem(i, other.getItem(i));
        }
        heldSlot = other.heldSlot;
    }
}
