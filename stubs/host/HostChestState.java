// Stand-in for the server (not a real Bukkit server): state of a chest block.
package host;

import org.bukkit.Location;
import org.bukkit.block.Chest;
import org.bukkit.inventory.Inventory;

/** Chest state; its inventory is the block's live inventory. */
public class HostChestState implements Chest {
    private final HostBlock block;

    HostChestState(HostBlock block) {
        this.block = block;
    }

    @Override
    public Inventory getInventory() {
        return block.getInventory();
    }

    @Override
    public Location getLocation() {
        return block.getLocation();
    }

    @Override
    public boolean update() {
        return true;
    }
}
