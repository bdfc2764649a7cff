/*
 * Exercises the player side of the auction house through console lines. It covers browsing and
 * searching, listing through the sell screen or from the held item, claiming expired listings,
 * collecting from the collection box, and trade history for a won auction. It also covers market
 * stats, help and tab completion, the debug report, refusal of NaN auction values, and keeping the
 * item when a screen is closed with a full inventory. Results are read from chat and screen output
 * and from the auction and collection managers.
 */
package MPP.marketPlacePlus;

import MPP.marketPlacePlus.models.CollectableItem;
import MPP.marketPlacePlus.models.MarketItem;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Auction-house jobs (jobs.md II). Buying, bidding, bulk-listing, starting an auction, cancelling and reporting
 * are taken by AuctionFixesTest; the language job by LanguageTest.
 */
class AuctionHouseJobsTest extends HostTest {

    private double balance(String name) {
        return host.economy().getBalance(host.player(name).getUniqueId());
    }

    private UUID id(String name) {
        return host.player(name).getUniqueId();
    }

    @Test
    void browseAndSearchTheAuctionHouse() {
        // alice lists five diamonds at 100, then switches to held slot 1 and lists three stone at
        // 10.
        run("join alice", "join bob", "money alice 1000", "give alice diamond 5", "give alice stone 3",
                "cmd alice market sell 100", "hold alice 1", "cmd alice market sell 10", "tick 3", "close alice");
        String out = run("cmd bob market");
        assertTrue(out.contains("bob [inventory] §8Auction House (54)"), out);
        assertTrue(out.contains("DIAMOND x5") && out.contains("STONE x3"), out);

        // The partial name "dia" keeps the diamonds and drops the stone.
        out = run("close bob", "cmd bob market search dia");
        assertTrue(out.contains("DIAMOND x5"), out);
        assertFalse(out.contains("STONE x3"), out);
    }

    @Test
    void listThroughTheSellScreen() {
        // alice puts inventory slot 0 into the sell screen, and the slot clicks that follow set
        // the price and list the item. The fee of 5 on 100 leaves 995.
        String out = run("join alice", "money alice 1000", "give alice diamond 5",
                "cmd alice market sell", "clickinv alice 0", "click alice 11", "click alice 11", "click alice 23",
                "click alice 14");
        assertTrue(out.contains("alice: §aItem listed for §e$100.00§a!"), out);
        assertEquals(995, balance("alice"));
        MarketItem listing = plugin().getAuctionManager().getActiveListings().get(0);
        assertEquals(Material.DIAMOND, listing.getItemStack().getType());
        assertEquals(100, listing.getPrice());
    }

    @Test
    void quickListTheHeldItem() {
        // Quick listing takes the diamonds from her hand, leaving AIR there, and opens the Auction
        // House.
        String out = run("join alice", "money alice 1000", "give alice diamond 5", "cmd alice market sell 50", "tick 3");
        assertTrue(out.contains("alice: §aItem listed for §e$50.00§a!"), out);
        assertTrue(out.contains("alice [inventory] §8Auction House (54)"), out);
        assertEquals(Material.AIR, host.player("alice").getInventory().getItemInMainHand().getType());
        assertEquals(1, plugin().getAuctionManager().getPlayerListingCount(id("alice")));
    }

    @Test
    void claimExpiredListingsFromMyListings() {
        // With a listing duration of 0 hours, the listing is already expired. Slot 7 of the
        // Auction House opens My Listings.
        plugin().getConfig().set("auction-house.listing-duration-hours", 0);
        String out = run("join alice", "money alice 1000", "give alice diamond 5", "cmd alice market sell 100",
                "tick 3", "click alice 7");
        assertTrue(out.contains("alice [inventory] §8My Listings (45)"), out);

        // Slot 39 claims the listing: it is removed, and the item goes to alice's collection box.
        run("click alice 39");
        assertTrue(plugin().getAuctionManager().getAllListings().isEmpty());
        assertEquals(1, plugin().getCollectionManager().getItemCount(id("alice")));
    }

    @Test
    void collectFromTheCollectionBox() {
        run("join alice");
        // Puts an item straight into the collection box without any sale, so only collecting is
        // exercised.
        plugin().getCollectionManager().addItem(id("alice"), new ItemStack(Material.DIAMOND, 5),
                CollectableItem.CollectionType.CANCELLED_LISTING, 0);
        // Clicking the item at slot 10 moves the five diamonds into her inventory slot 0 and
        // empties the box.
        String out = run("cmd alice market collect", "click alice 10", "inv alice");
        assertTrue(out.contains("alice [player inventory] held slot 0\n  0: DIAMOND x5"), out);
        assertEquals(0, plugin().getCollectionManager().getItemCount(id("alice")));
    }

    @Test
    void tradeHistoryShowsAWonAuctionAsAnAuctionHouseTrade() {
        run("join alice", "join bob", "money alice 1000", "money bob 1000");
        // The auction is created directly through the manager, bid on with 100, and ended by
        // expireListingAdmin. The ticks then let it be settled.
        plugin().getAuctionManager().createAuction(host.player("alice"), new ItemStack(Material.DIAMOND, 5), 100, 10, 1);
        MarketItem auction = plugin().getAuctionManager().getActiveListings().get(0);
        plugin().getAuctionManager().placeBid(host.player("bob"), auction.getId(), 100);
        plugin().getAuctionManager().expireListingAdmin(auction.getIdAsUUID());
        run("tick 6000");
        // alice ends at 1000 − 5 fee + 98 after tax = 1093, and bob's won item waits in his
        // collection box.
        assertEquals(1093, balance("alice"));
        assertEquals(1, plugin().getCollectionManager().getItemCount(id("bob")));

        String out = run("cmd bob market history");
        assertTrue(out.contains("§7Type: §f§6Auction House"), out);
    }

    @Test
    void marketStatsCountActiveListings() {
        // The stats command opens a 27-slot screen that counts the one active listing.
        String out = run("join alice", "money alice 1000", "give alice diamond 5", "cmd alice market sell 100",
                "tick 3", "close alice", "cmd alice market stats");
        assertTrue(out.contains("alice [inventory] §8Market Statistics (27)"), out);
        assertTrue(out.contains("§71 items"), out);
    }

    @Test
    void helpAndTabCompletion() {
        String out = run("join alice", "cmd alice market help", "cmd alice market nonsense",
                "tab alice market s", "tab alice market bulksell c");
        assertTrue(out.contains("alice: §6§l--- Market Commands ---"), out);
        assertTrue(out.contains("alice: §cUnknown subcommand. Use §e/market help §cfor help."), out);
        // Completing "s" offers the four subcommands that start with s. After bulksell, "c" offers
        // only confirm.
        assertTrue(out.contains("alice [tab] sell, shop, search, stats"), out);
        assertTrue(out.contains("alice [tab] confirm"), out);
    }

    @Test
    void debugCountsListingsInTheDatabaseAndInMemory() {
        // bob is op for the debug command. After one listing, both the database count and the
        // memory count must read 1.
        String out = run("join bob op", "money bob 1000", "give bob diamond 5", "cmd bob market sell 100",
                "tick 3", "close bob", "cmd bob market debug");
        assertTrue(out.contains("bob: §aDatabase: connected"), out);
        assertTrue(out.contains("bob: §7Active listings (database): §e1"), out);
        assertTrue(out.contains("bob: §7Active listings (memory): §e1"), out);
        assertTrue(out.contains("bob: §7- DIAMOND x5 for $100.0 by bob"), out);
    }

    @Test
    void aNotANumberStartingBidOrIncrementIsRefused() {
        // On the auction screen alice types NaN for the starting bid after slot 11 and for the
        // increment after slot 15. Both are refused, and each refusal quotes its allowed range.
        String out = run("join alice", "money alice 1000", "give alice diamond 5", "cmd alice market sell",
                "clickinv alice 0", "click alice 16", "click alice 11", "chat alice NaN", "click alice 15", "chat alice NaN");
        assertTrue(out.contains("alice: §cThe starting bid must be between §e$100.00 §cand §e$100000.00§c."), out);
        assertTrue(out.contains("alice: §cThe bid increment must be at least §e$10.00 §cand at most 10,000."), out);

        // Slot 31 creates the auction, which keeps 100 and 10 because the NaN input changed
        // neither.
        run("click alice 31");
        MarketItem auction = plugin().getAuctionManager().getActiveListings().get(0);
        assertEquals(100, auction.getStartingBid());
        assertEquals(10, auction.getBidIncrement());
    }

    @Test
    void closingTheSellOrPriceScreenWithAFullInventoryKeepsTheItem() {
        // Closing the sell screen after 36 full stacks of stone fill the inventory leaves no room
        // for the diamonds, so they go to the collection box.
        run("join alice", "give alice diamond 5", "cmd alice market sell", "clickinv alice 0",
                "give alice stone 2304", "close alice");
        assertEquals(1, plugin().getCollectionManager().getItemCount(id("alice")));

        // The same holds on the price screen, which bob reaches through slot 11: closing it with a
        // full inventory also puts the item in the collection box.
        run("join bob", "give bob diamond 5", "cmd bob market sell", "clickinv bob 0", "click bob 11", "tick 2",
                "give bob stone 2304", "close bob");
        assertEquals(1, plugin().getCollectionManager().getItemCount(id("bob")));
    }
}
