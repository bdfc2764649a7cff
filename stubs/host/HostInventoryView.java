// Stand-in for the server (not a real Bukkit server): an open screen of one player.
package host;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** Top inventory over the player's own inventory, with the top inventory's title. */
public class HostInventoryView implements InventoryView {
    private final HostPlayer player;
    private final Inventory top;

    public HostInventoryView(HostPlayer player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public String getTitle() {
        return top instanceof HostInventory ? ((HostInventory) top).getTitle() : "Chest";
    }

    /** Raw slot of a player-inventory storage slot (0-35) below the top inventory. */
    public int rawSlotOfPlayerSlot(int slot) {
        if (slot < 0 || slot > 35) {
            throw new IllegalArgumentException("player slot must be 0-35");
        }
        return top.getSize() + (slot >= 9 ? slot - 9 : 27 + slot);
    }
}
