/*
 * Exercises the player-shop commands end to end through the console host: each run() line is a
 * command, chat line or inventory click, and the tests check the printed chat and inventory lines,
 * the economy balance and the ShopManager's state. The shop() helper makes a shop straight through
 * ShopManager, skipping the /shops create command and its chat prompt, and gives it one diamond
 * listing priced 10 with a stock of 5, placed at given coordinates of "world". Several tests
 * restart the plugin to prove that a change was saved, and two follow a buyer whose screen was
 * opened before the owner took the item back.
 */
package MPP.marketPlacePlus;

import MPP.marketPlacePlus.models.PlayerShop;
import MPP.marketPlacePlus.models.Report;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Player-shop jobs 21-32 through console lines. Browsing and buying with clicks (21, 28), buying an
 * exact quantity (29) and rating (30) are taken by ShopFixesTest.
 */
class PlayerShopJobsTest extends HostTest {

    /** A shop of the given (joined) owner with one diamond listing, standing at x y z of world "world". */
    private PlayerShop shop(String owner, String name, double x, double y, double z) {
        // The owner must have joined first, because host.player looks the name up among online
        // players.
        PlayerShop shop = plugin().getShopManager().createShop(host.player(owner).getUniqueId(), owner, name, "");
        // Shop slot 0, price 10, stock 5; the customer view shows this listing in view slot 18.
        shop.addItem(0, new ItemStack(Material.DIAMOND), 10, 5);
        shop.setLocation(new Location(host.server().getWorld("world"), x, y, z));
        return shop;
    }

    private double balance(String name) {
        return host.economy().getBalance(host.player(name));
    }

    private static int count(String text, String part) {
        // Pattern.quote makes § and brackets in the part literal, and the limit -1 keeps trailing
        // empty pieces so a match at the very end still counts: "a§xb§x" split on "§x" gives ["a",
        // "b", ""], so the count is 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void nearbyListsShopsWithinTwiceTheInteractionRadius() {
        run("join alice", "join bob");
        // Alpha is reported 7.0 blocks from bob, and Far Away sits 23 blocks further along z and
        // is left out, so the nearby range lies between those two distances.
        shop("alice", "Alpha", 0.5, 64, 7.5);
        shop("alice", "Far Away", 0.5, 64, 30.5);

        String out = run("cmd bob shops nearby");
        assertTrue(out.contains("bob: §7- §eAlpha §7(7.0 blocks away)"), out);
        assertFalse(out.contains("Far Away"), out);
    }

    @Test
    void teleportChargesTheFeeAndMovesThePlayerToTheShop() {
        run("join alice", "join bob", "money bob 150");
        shop("alice", "Alpha", 100.5, 70, 100.5);

        // "alpha" finds the shop named "Alpha", so the name given to tp is matched without regard
        // to case.
        String out = run("cmd bob shops tp alpha");
        assertTrue(out.contains("bob: §aTeleported to §eAlpha§a."), out);
        assertEquals(100.5, host.player("bob").getLocation().getX(), 1e-9);
        // Of bob's 150, a fee of 100 is taken, leaving 50.
        assertEquals(50, balance("bob"), 1e-9);
    }

    @Test
    void setLocationMovesTheOwnersShopToWhereTheOwnerStands() {
        run("join alice");
        PlayerShop shop = shop("alice", "Alpha", 0.5, 64, 0.5);
        host.player("alice").teleport(new Location(host.server().getWorld("world"), 20.5, 65, -3.5));

        // The new location is printed in block coordinates, so 20.5 becomes 20 and -3.5 rounds
        // down to -4.
        String out = run("cmd alice shops setloc alpha");
        assertTrue(out.contains("alice: §7New location: §fworld (20, 65, -4)"), out);
        // After a restart the shop still carries the new location, so setloc writes it to storage.
        restart();
        assertEquals(20, plugin().getShopManager().getShop(shop.getId()).getLocation().getBlockX());
    }

    @Test
    void createChargesTheFeeTakesTheDescriptionAndOpensMyShops() {
        // All words after "create" form the name "Alpha Store"; the next chat line answers the
        // description prompt.
        run("join alice", "money alice 6000", "cmd alice shops create Alpha Store");
        String out = run("chat alice Fine goods");

        // The confirmation must appear exactly once, not once per step of the create flow.
        assertEquals(1, count(out, "alice: §aShop created!"), out);
        assertTrue(out.contains("alice [inventory] §8My Shops"), out);
        // 6000 less the creation fee leaves 1000, so the fee charged here is 5000.
        assertEquals(1000, balance("alice"), 1e-9);
        PlayerShop shop = plugin().getShopManager().getPlayerShops(host.player("alice").getUniqueId()).get(0);
        assertEquals("Alpha Store", shop.getShopName());
        assertEquals("Fine goods", shop.getDescription());
    }

    @Test
    void marketShopCreateLinksTheChestAndImportsItsStacksForFree() {
        // A chest holding 32 diamonds is placed at 1 64 1, and alice looks at it so the command
        // can find the chest she means.
        run("join alice", "place chest 1 64 1", "chest 1 64 1 diamond 32", "look alice 1 64 1");

        String out = run("cmd alice market shop create Chesty");
        assertTrue(out.contains("alice: §aShop created from this chest!"), out);
        PlayerShop shop = plugin().getShopManager().getPlayerShops(host.player("alice").getUniqueId()).get(0);
        assertEquals(1, shop.getChestLocation().getBlockX());
        assertEquals(32, shop.getItems().get(0).getStock());
        // Imported stacks are stocked but not yet offered for sale.
        assertFalse(shop.getItems().get(0).isListed());
        // alice had no money, and the shop was still made and her balance stayed 0.
        assertEquals(0, balance("alice"), 1e-9);
    }

    @Test
    void marketShopListsAndManagesMyShops() {
        run("join alice");
        PlayerShop shop = shop("alice", "Alpha", 0.5, 64, 0.5);

        String out = run("cmd alice market shop list");
        // The list shows only the first 8 characters of the shop id.
        assertTrue(out.contains("alice: §e- Alpha §7(ID: " + shop.getId().substring(0, 8) + ")"), out);
        run("cmd alice market shop");
        out = run("click alice 10");
        assertTrue(out.contains("alice [inventory] §8Alpha §7(§aOpen§7)"), out);
        assertTrue(out.contains("50: BOOK x1 \"§eShop Statistics\""), out); // the owner's view
    }

    @Test
    void reportAShopFromItsPage() {
        run("join alice", "join bob");
        PlayerShop shop = shop("alice", "Alpha", 0.5, 64, 0.5);

        // These clicks open Alpha from the browser and then the control at slot 51 of its page;
        // the click at slot 10 below sends the report.
        run("cmd bob shops", "click bob 10", "click bob 51");
        String out = run("click bob 10");
        assertTrue(out.contains("bob: §aReport sent. Thank you!"), out);
        List<Report> reports = plugin().getReportManager().getPendingReports();
        assertEquals(1, reports.size());
        assertEquals(Report.ReportType.SHOP, reports.get(0).getReportType());
        assertEquals(shop.getId(), reports.get(0).getTargetId());
    }

    @Test
    void myShopsCreatesAShopByChatAndOpensItForTheOwner() {
        run("join alice", "money alice 5000", "cmd alice shops my", "click alice 22", "chat alice Alpha");
        String out = run("chat alice none");
        assertEquals(1, count(out, "alice: §aShop created!"), out);
        assertTrue(out.contains("10: LIME_STAINED_GLASS x1 \"§6Alpha\""), out);

        out = run("click alice 10");
        assertTrue(out.contains("alice [inventory] §8Alpha §7(§aOpen§7)"), out);
    }

    @Test
    void aListingTheOwnerTookBackIsNoLongerSold() {
        run("join alice", "join bob", "money bob 100");
        shop("alice", "Alpha", 0.5, 64, 0.5);
        // bob middle-clicks the listing at view slot 18, which opens the quantity screen, and then
        // alice takes the listing back with a shift-right click before bob confirms.
        run("cmd bob shops", "click bob 10", "click bob 18 middle", "cmd alice shops my", "click alice 10",
                "click alice 18 shift-right");
        // bob's confirm on the screen opened before the removal is refused.
        String out = run("click bob 30");
        assertTrue(out.contains("bob: §cThis item is no longer available."), out);

        // alice lists diamonds again and bob opens the shop page; alice then takes the listing
        // back while bob's page is still showing it.
        run("cmd alice shops my", "click alice 10", "give alice diamond 5", "clickinv alice 0", "click alice 11",
                "click alice 22", "cmd bob shops", "click bob 10", "cmd alice shops my", "click alice 10",
                "click alice 18 shift-right");
        out = run("click bob 18");
        assertTrue(out.contains("bob: §cThis item is no longer available."), out);
        // The refused buy leaves bob's 100 untouched and puts nothing in his inventory.
        assertEquals(100, balance("bob"), 1e-9);
        assertTrue(host.player("bob").getInventory().getStorageContents()[0] == null);
    }
}
