/*
 * Follows one chest-linked shop through a sale, an owner restock from the shop screen and an owner
 * removal, counting diamonds in the chest at 1 64 1 and in alice's inventory after each step. It
 * ends by breaking the shop and checking that the held earnings reach alice's balance. The
 * counting helpers sum every diamond stack over all slots, so how stacks are split between slots
 * does not affect the totals.
 */
package MPP.marketPlacePlus;

import MPP.marketPlacePlus.models.PlayerShop;
import org.bukkit.Material;
import org.bukkit.block.Chest;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * On a chest-linked shop the chest holds the stock the owner changes from the shop screen, and breaking
 * the shop pays its held earnings.
 */
class ChestStockFixesTest extends HostTest {

    private int diamonds(Inventory inventory) {
        int count = 0;
        // Walks every slot, skipping empty ones and non-diamond stacks.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && item.getType() == Material.DIAMOND) count += item.getAmount();
        }
        return count;
    }

    private int chestDiamonds() {
        return diamonds(((Chest) host.server().getWorld("world").getBlockAt(1, 64, 1).getState()).getInventory());
    }

    @Test
    void stockChangedFromTheScreenMovesThroughTheChestAndBreakingItPaysTheEarnings() {
        // The chest starts with 20 diamonds, and alice holds 10 more to add later from the shop
        // screen.
        run("join alice", "join bob", "money bob 1000", "place chest 1 64 1", "chest 1 64 1 diamond 20",
                "look alice 1 64 1", "cmd alice market shop create Chesty", "give alice diamond 10");
        PlayerShop shop = plugin().getShopManager().getPlayerShops(host.player("alice").getUniqueId()).get(0);
        shop.setItemPrice(0, 10);
        // Bob buys one diamond, taking it out of the chest: 20 - 1 = 19.
        run("cmd bob shops", "click bob 10", "click bob 18", "close bob");
        double earnings = shop.getTotalEarnings();
        assertTrue(earnings > 0);
        assertEquals(19, chestDiamonds());

        // Alice's shift-click moves her 10 diamonds through the screen into the chest: 19 + 10 =
        // 29, with none left on her.
        run("cmd alice shops", "click alice 10", "click alice 18", "clickinv alice 0 shift-left");
        assertEquals(0, diamonds(host.player("alice").getInventory()));
        assertEquals(29, chestDiamonds());
        // Opening and closing the chest as owner brings the recorded stock in line with the 29 in
        // the chest.
        run("close alice", "rclick alice 1 64 1", "close alice");
        assertEquals(29, shop.getItems().get(0).getStock());

        // A shift-right click removes the item and returns all 29 diamonds from the chest to
        // alice.
        String out = run("cmd alice shops", "click alice 10", "click alice 18 shift-right");
        assertTrue(out.contains("alice: §aItem removed and returned to your inventory."), out);
        assertEquals(29, diamonds(host.player("alice").getInventory()));
        assertEquals(0, chestDiamonds());

        out = run("close alice", "break alice 1 64 1");
        assertTrue(out.contains("alice: §aShop deleted."), out);
        // Breaking the shop pays out exactly the earnings read after bob's purchase, compared
        // within 1e-9.
        assertEquals(earnings, host.economy().getBalance(host.player("alice")), 1e-9);
    }
}
