/*
 * Follows shop sales, ratings, search screens and statistics through the console host and checks
 * the results both in printed lines and in the manager objects. Money from a sale stays in the
 * shop's earnings until the owner collects it, which the first test checks against a 2% tax. The
 * shop() helper builds a shop straight through ShopManager with one listing in shop slot 0 at a
 * chosen price and stock and no location; the other tests open it by clicking view slot 10 in the
 * /shops browser.
 */
package MPP.marketPlacePlus;

import MPP.marketPlacePlus.models.PlayerShop;
import MPP.marketPlacePlus.models.TradeHistory;
import org.bukkit.Material;
import org.bukkit.block.Chest;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Shop earnings held in the shop, ratings kept in memory, sale records, search and filters,
 * the statistics screen.
 */
class ShopFixesTest extends HostTest {

    /** A shop of the given (joined) owner with one listing in shop slot 0 (view slot 18). */
    private PlayerShop shop(String owner, String name, double price, int stock) {
        PlayerShop shop = plugin().getShopManager().createShop(host.player(owner).getUniqueId(), owner, name, "");
        shop.addItem(0, new ItemStack(Material.DIAMOND), price, stock);
        return shop;
    }

    private double balance(String name) {
        return host.economy().getBalance(host.player(name));
    }

    @Test
    void aSaleIsHeldByTheShopAndCollectingPaysItOnce() {
        run("join alice", "join bob", "money bob 100");
        PlayerShop shop = shop("alice", "Alpha", 10, 5);

        // bob opens the browser, opens Alpha and buys the listing at view slot 18 once, for 10.
        run("cmd bob shops", "click bob 10", "click bob 18");
        assertEquals(90, balance("bob"), 1e-9);
        assertEquals(0, balance("alice"), 1e-9);
        // A sale of 10 less 2% tax leaves 10 × 0.98 = 9.8, held by the shop and not paid to alice.
        assertEquals(9.8, shop.getTotalEarnings(), 1e-9); // 2% tax

        // A right click on the shop in My Shops opens its settings, where slot 14 collects
        // earnings; the second click finds nothing left.
        String out = run("cmd alice shops my", "click alice 10 right", "click alice 14", "click alice 14");
        assertEquals(9.8, balance("alice"), 1e-9);
        assertEquals(0, shop.getTotalEarnings(), 1e-9);
        assertTrue(out.contains("alice: §cThere are no earnings to collect."), out);
    }

    @Test
    void aRatingSurvivesTheNextSave() {
        run("join alice", "join bob");
        PlayerShop shop = shop("alice", "Alpha", 10, 5);

        run("cmd bob shops", "click bob 10", "click bob 50", "click bob 14"); // four stars
        // bob started with no money, so the 100 is the reward for a first rating.
        assertEquals(100, balance("bob"), 1e-9); // first-rating reward
        restart(); // the plug-in saves every shop on the way down

        PlayerShop reloaded = plugin().getShopManager().getShop(shop.getId());
        assertEquals(4.0, reloaded.getAverageRating(), 1e-9);
        assertEquals(1, reloaded.getTotalRatings());
    }

    @Test
    void aQuantityPurchaseFromAChestShopRecordsTheQuantityAndEmptiesTheChestByIt() {
        run("join alice", "join bob", "money bob 1000",
                "place chest 1 64 1", "chest 1 64 1 diamond 32", "look alice 1 64 1",
                "cmd alice market shop create Chesty");
        PlayerShop shop = plugin().getShopManager().getPlayerShops(host.player("alice").getUniqueId()).get(0);
        // Imported chest stock starts with no price, so it is set here to 10.
        shop.setItemPrice(0, 10);

        // The middle click opens the quantity screen, slot 15 raises the quantity from 1 by 10 to
        // 11, and slot 30 confirms.
        run("cmd bob shops", "click bob 10", "click bob 18 middle", "click bob 15", "click bob 30"); // 1 + 10
        Chest chest = (Chest) host.server().getWorld("world").getBlockAt(1, 64, 1).getState();
        // 32 diamonds less the 11 bought leaves 21 in the chest.
        assertEquals(21, chest.getInventory().getItem(0).getAmount());
        List<TradeHistory> trades = plugin().getTradeHistoryManager().getPlayerHistory(host.player("bob").getUniqueId());
        assertEquals(11, trades.get(0).getQuantity());
        // The last recorded price is the unit price of 10, not the total of 110.
        assertEquals(10, plugin().getPriceManager().getLastPrice("DIAMOND"), 1e-9);
        // 11 × 10 = 110, less 2% tax gives 107.8.
        assertEquals(107.8, shop.getTotalEarnings(), 1e-9);
    }

    @Test
    void shopsSearchShowsOnlyMatchingShops() {
        run("join alice");
        shop("alice", "Alpha Store", 10, 5);
        shop("alice", "Beta Mart", 10, 5);

        // "alpha" matches "Alpha Store", so the search ignores case.
        String out = run("join bob", "cmd bob shops search alpha");
        assertTrue(out.contains("10: PLAYER_HEAD x1 \"§eAlpha Store\""), out);
        assertFalse(out.contains("Beta Mart"), out);
    }

    @Test
    void stockOfADeletedShopThatDoesNotFitComesBackAsShopReturn() {
        // 2304 stone is 36 stacks of 64, filling every storage slot.
        run("join alice", "give alice stone 2304"); // a full inventory
        shop("alice", "Alpha", 10, 5);

        // In the shop's settings, the shift-right click at slot 15 deletes the shop, and its 5
        // diamonds cannot go to the full inventory.
        run("cmd alice shops my", "click alice 10 right", "click alice 15 shift-right");
        String out = run("cmd alice market collect");
        assertTrue(out.contains("DIAMOND x5") && out.contains("| §eReturned from your shop"), out);
    }

    @Test
    void adminSearchesAndTheBannedFilterShowOnlyMatches() {
        run("join alice", "join bob", "money alice 100", "money bob 100");
        shop("alice", "Alpha Store", 10, 5);
        shop("bob", "Beta Mart", 10, 5);
        // Both players quit, so the admin screens must find them while offline.
        run("give alice diamond 1", "cmd alice market sell 50", "give bob emerald 1", "cmd bob market sell 50",
                "quit alice", "quit bob", "join carol op");

        // Slot 49 of each admin screen starts a search, and the next chat line is the query.
        run("cmd carol mpadmin players", "click carol 49");
        String out = run("chat carol ali");
        assertTrue(out.contains("\"§aalice\"") && !out.contains("bob"), out);
        run("cmd carol mpadmin listings", "click carol 49");
        out = run("chat carol diamond");
        assertTrue(out.contains("DIAMOND x1") && !out.contains("EMERALD"), out);
        run("cmd carol mpadmin shops", "click carol 49");
        out = run("chat carol beta");
        assertTrue(out.contains("Beta Mart") && !out.contains("Alpha Store"), out);
        run("cmd carol mpadmin ban bob spam", "cmd carol mpadmin players");
        // Slot 53 switches the players screen to banned players only, so bob, shown in red, is the
        // only one.
        out = run("click carol 53");
        assertTrue(out.contains("\"§cbob\"") && !out.contains("alice"), out);
    }

    @Test
    void theOwnersStatisticsButtonAndMiddleClickOpenTheStatsScreen() {
        run("join alice");
        shop("alice", "Alpha", 10, 5);

        run("cmd alice shops my", "click alice 10");
        assertTrue(run("click alice 50").contains("alice [inventory] §8Shop Statistics"));
        run("cmd alice shops my", "click alice 10");
        // The owner's middle click on a listing opens the same statistics screen as the button at
        // slot 50.
        assertTrue(run("click alice 18 middle").contains("alice [inventory] §8Shop Statistics"));
    }
}
