// Stand-in for the server (not a real Bukkit server): an inventory that really holds item stacks.
package host;

import java.util.Arrays;
import java.util.HashMap;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Slots of item stacks; getItem returns the stored stack so edits write through, setItem stores a copy. */
public class HostInventory implements Inventory {
    protected final ItemStack[] items;
    private final InventoryHolder holder;
    private final String title;

    public HostInventory(InventoryHolder holder, int size, String title) {
        this.items = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** Slots that addItem, removeItem and firstEmpty look at. */
    protected int storageSize() {
        return items.length;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        ItemStack s = items[index];
        if (s != null && (s.getAmount() <= 0 || !s.getType().isItem())) {
            items[index] = null;
            return null;
        }
        return s;
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getAmount() <= 0 || !item.getType().isItem() ? null : item.clone();
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... toAdd) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < toAdd.length; i++) {
            ItemStack item = toAdd[i];
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            int remaining = item.getAmount();
            // Only the item's own maximum stack size limits each slot here, and a type whose
            // maximum is 0 counts as 1. Bukkit's inventories also cap new stacks at the
            // inventory's own maximum stack size, which this stub does not have.
            int max = Math.max(1, item.getMaxStackSize());
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack s = getItem(slot);
                if (s != null && s.getAmount() < max && s.isSimilar(item)) {
                    int add = Math.min(max - s.getAmount(), remaining);
                    s.setAmount(s.getAmount() + add);
                    remaining -= add;
                }
            }
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                if (getItem(slot) == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(max, remaining));
                    items[slot] = put;
                    remaining -= put.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> removeItem(ItemStack... toRemove) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < toRemove.length; i++) {
            ItemStack item = toRemove[i];
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            int toDelete = item.getAmount();
            for (int slot = 0; slot < storageSize() && toDelete > 0; slot++) {
                ItemStack s = getItem(slot);
                if (s != null && s.isSimilar(item)) {
                    if (s.getAmount() <= toDelete) {
                        toDelete -= s.getAmount();
                        items[slot] = null;
                    } else {
                        s.setAmount(s.getAmount() - toDelete);
                        toDelete = 0;
                    }
                }
            }
            if (toDelete > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(toDelete);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public synchronized int firstEmpty() {
        for (int slot = 0; slot < storageSize(); slot++) {
            if (getItem(slot) == null) {
                return slot;
            }
        }
        return -1;
    }

    @Override
    public synchronized ItemStack[] getStorageContents() {
        ItemStack[] out = new ItemStack[storageSize()];
        for (int slot = 0; slot < out.length; slot++) {
            out[slot] = getItem(slot);
        }
        return out;
    }

    @Override
    public synchronized void clear() {
        Arrays.fill(items, null);
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
