/*
 * Expires listings by hand and lets the marketplace task run, then checks the collection box. An
 * expired listing appears there with the price it was listed for. Claiming expired listings stops
 * at the box's size limit, and whatever does not fit stays in the player's expired list.
 */
package MPP.marketPlacePlus;

import MPP.marketPlacePlus.models.MarketItem;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Expired listings reach the collection box with their price, and a claim takes no more than the box holds.
 */
class ExpiredListingFixesTest extends HostTest {

    @Test
    void anExpiredListingReachesTheBoxWithItsPrice() {
        // The ticks and the close let the sell command's screen and tasks settle before the
        // listing is expired.
        run("join alice", "money alice 1000", "give alice diamond 5", "cmd alice market sell 100", "tick 3",
                "close alice");
        // expire() only marks the listing, and the ticks that follow let the task move it into the
        // box.
        plugin().getAuctionManager().getAllListings().get(0).expire();
        String out = run("tick 6000", "cmd alice market collect");
        // The collect screen prints lore lines after a "|" indent, and the price shows as $100.00.
        assertTrue(out.contains("§cExpired listing\n      | §7Listed for: §6$100.00"), out);
    }

    @Test
    void claimingIntoANearlyFullBoxLeavesTheRestListed() {
        run("join alice", "money alice 1000", "give alice diamond 5", "cmd alice market sell 100", "tick 3",
                "give alice emerald 5", "cmd alice market sell 50", "tick 3",
                "give alice gold_ingot 5", "cmd alice market sell 20", "tick 3", "close alice");
        plugin().getAuctionManager().getAllListings().forEach(MarketItem::expire);
        // The box limit is lowered in memory to 2 while three listings are expired, so the claim
        // moves two and leaves one expired.
        plugin().getConfig().set("collection.max-items", 2);
        run("cmd alice market", "click alice 7", "click alice 39");
        UUID alice = host.player("alice").getUniqueId();
        assertEquals(2, plugin().getCollectionManager().getItemCount(alice));
        assertEquals(1, plugin().getAuctionManager().getExpiredListings(alice).size());
    }
}
