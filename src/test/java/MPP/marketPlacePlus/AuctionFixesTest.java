/*
 * Runs auction-house and admin scenarios through console lines and checks balances in the host
 * economy and state in the plug-in's managers. It covers a bid held and then refunded on cancel, a
 * raised bid that releases the earlier one, and the listing fee on bulk sell. It also covers the
 * per-player listing limit after a sale, the deletion of reported content, and force-expiring a
 * listing from a player's listings.
 */
package MPP.marketPlacePlus;

import MPP.marketPlacePlus.models.MarketItem;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Held bids, the bulk-sell fee, the listing limit, report deletion and the admin shift-click.
 */
class AuctionFixesTest extends HostTest {

    private double balance(String name) {
        return host.economy().getBalance(host.player(name).getUniqueId());
    }

    /**
     * Counts literal occurrences of part. Pattern.quote keeps § or regex characters from being
     * read as a pattern, and limit -1 keeps trailing empty strings so that a match at the very end
     * still counts. Example: "xAyA" split on "A" gives ["x","y",""], length 3, so the count is 2.
     */
    private int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void cancellingAnAuctionWithABidRefundsTheBidder() {
        // alice starts an auction from the sell screen and bob bids on it from the auction house.
        // The bid of 100 is taken from bob at once, which leaves him 900.
        String out = run("join alice", "join bob", "money alice 1000", "money bob 1000", "give alice diamond 5",
                "cmd alice market sell", "clickinv alice 0", "click alice 16", "click alice 31",
                "cmd bob market", "click bob 10", "click bob 32");
        assertEquals(1, count(out, "alice: §aAuction created!"), out);
        assertEquals(1, count(out, "bob: §aYour bid was placed!"), out);
        assertEquals(900, balance("bob"));

        // alice right-clicks her auction and confirms with slot 11. The cancel returns bob's held
        // 100, bringing him back to 1000.
        out = run("close bob", "cmd alice market", "click alice 10 right", "click alice 11");
        assertTrue(out.contains("alice: §aListing cancelled."), out);
        assertEquals(1000, balance("bob"));
    }

    @Test
    void bulkSellChargesTheFeeOnce() {
        String out = run("join alice", "money alice 1000", "give alice diamond 128",
                "cmd alice market bulksell 100", "cmd alice market bulksell confirm");
        assertTrue(out.contains("alice: §7Listing fees paid: §c$10.00"), out);
        assertEquals(990, balance("alice"));
        assertEquals(2, plugin().getAuctionManager().getActiveListings().size());
    }

    @Test
    void aSoldListingNoLongerCountsTowardTheLimit() {
        // The limit of one listing per player is set in memory before the scenario runs.
        plugin().getConfig().set("auction-house.max-listings-per-player", 1);
        run("join alice", "join bob", "money alice 1000", "money bob 1000",
                "give alice diamond 5", "give alice stone 3", "cmd alice market sell 100", "tick 3", "close alice",
                "cmd bob market", "click bob 10", "click bob 11");
        // bob pays 100. alice ends at 1095 = 1000 − 5 fee + 100 from the sale.
        assertEquals(900, balance("bob"));
        assertEquals(1095, balance("alice"));

        // Listing the stone from held slot 1 succeeds, so the sold listing no longer fills her
        // single allowed slot.
        String out = run("hold alice 1", "cmd alice market sell 10");
        assertTrue(out.contains("alice: §aItem listed for §e$10.00§a!"), out);
    }

    @Test
    void anAdminDeletesAReportedListingAndTheReportIsResolved() {
        run("join alice", "join bob", "join admin op", "money alice 1000", "give alice diamond 5",
                "cmd alice market sell 100", "tick 3", "close alice",
                "cmd bob market", "click bob 10 middle", "click bob 10", "close bob");
        assertEquals(1, plugin().getReportManager().getPendingReports().size());

        // Goes to the report queue, opens the report, then uses slot 32, which deletes the
        // reported listing and resolves the report.
        String out = run("cmd admin mpadmin", "click admin 30", "click admin 10", "click admin 32");
        assertTrue(out.contains("admin: §aThe reported content was deleted and the report resolved."), out);
        assertTrue(plugin().getAuctionManager().getAllListings().isEmpty());
        assertEquals(1, plugin().getReportManager().getResolvedReports(10).size());
    }

    @Test
    void shiftClickForceExpires() {
        // alice rejoins so that she has played before, and the players screen puts her at slot 10.
        run("join alice", "join admin op", "money alice 1000", "give alice diamond 5",
                "cmd alice market sell 100", "quit alice", "join alice");
        String out = run("cmd admin mpadmin players", "click admin 10", "click admin 22", "click admin 10 shift-left");
        assertTrue(out.contains("admin: §aListing expired."), out);
        List<MarketItem> listings = plugin().getAuctionManager().getAllListings();
        assertEquals(1, listings.size());
        assertTrue(listings.get(0).isExpired());
    }

    @Test
    void raisingOnesOwnHighestBidGivesTheEarlierBidBack() {
        // bob bids, clicks slot 24, then bids a second time. 890 = 1000 − 110 means only the
        // raised bid is held and the first 100 came back.
        String out = run("join alice", "join bob", "money alice 1000", "money bob 1000", "give alice diamond 5",
                "cmd alice market sell", "clickinv alice 0", "click alice 16", "click alice 31",
                "cmd bob market", "click bob 10", "click bob 32", "click bob 24", "click bob 32");
        assertEquals(2, count(out, "bob: §aYour bid was placed!"), out);
        assertEquals(890, balance("bob"));
    }
}
