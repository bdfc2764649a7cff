/*
 * Checks the database layer through the plug-in. Listings, bids and bans written in one run are
 * read back after a restart. A failed expiry transaction leaves both tables unchanged, and the
 * periodic task moves expired listings into the collection box. With Vault turned off in config, a
 * purchase moves money between database balances. The count helper runs raw SQL on a connection
 * from the DatabaseManager and returns -1 when the query gives no row.
 */
package MPP.marketPlacePlus;

import MPP.marketPlacePlus.managers.AuctionManager;
import MPP.marketPlacePlus.models.CollectableItem;
import MPP.marketPlacePlus.models.MarketItem;
import host.HostServer;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** DatabaseManager through the plug-in: listings, bans, the expiry transaction and database balances. */
class DatabaseTest extends HostTest {

    /**
     * Fixed UUIDs derived from names let rows be compared across a restart without looking the
     * players up.
     */
    private static final UUID ALICE = HostServer.uuidFor("alice");
    private static final UUID BOB = HostServer.uuidFor("bob");
    private static final UUID CAROL = HostServer.uuidFor("carol");

    private int count(String sql) throws SQLException {
        try (Connection conn = plugin().getDatabaseManager().getConnection();
             Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            return rs.next() ? rs.getInt(1) : -1;
        }
    }

    private MarketItem onlyListing() {
        List<MarketItem> listings = plugin().getAuctionManager().getActiveListings();
        // The message supplier prints the listings only when the size check fails.
        assertEquals(1, listings.size(), listings::toString);
        return listings.get(0);
    }

    @Test
    void listingsWithTheirBidsAndBansSurviveARestart() {
        // Bob joins and quits so he is known before alice bans him while he is offline. Carol gets
        // 500 so she can bid.
        run("join alice op", "join bob", "quit bob", "join carol", "money carol 500",
                "give alice diamond_sword 1 &6Excalibur", "enchant alice sharpness 5", "cmd alice market sell 250",
                "cmd alice mpadmin ban bob Scamming");
        AuctionManager auctions = plugin().getAuctionManager();
        assertTrue(auctions.createAuction(host.player("alice"), new ItemStack(Material.EMERALD), 100, 10, 24));
        MarketItem auction = auctions.getActiveListings().stream().filter(MarketItem::isAuction).findFirst().orElseThrow();
        // Carol's bid of 150 must be stored with the auction to survive the restart.
        assertTrue(auctions.placeBid(host.player("carol"), auction.getId(), 150));
        restart();

        MarketItem listing = plugin().getAuctionManager().getActiveListings().stream()
                .filter(l -> !l.isAuction()).findFirst().orElseThrow();
        assertEquals(ALICE, listing.getSellerId());
        assertEquals(250, listing.getPrice());
        // The &6 colour code given in the item name is stored as §6 and read back intact, as are
        // the enchantment levels.
        assertEquals("§6Excalibur", listing.getItemStack().getItemMeta().getDisplayName());
        assertEquals(5, listing.getItemStack().getEnchantmentLevel(Enchantment.SHARPNESS));
        auction = plugin().getAuctionManager().getListing(auction.getId());
        assertEquals(CAROL, auction.getHighestBidderId());
        // The next minimum bid after the restart is the carried-over 150 plus 10.
        assertEquals(160, auction.getMinimumBid());
        // The ban reason is shown when bob rejoins and opens the market.
        String out = run("join bob", "cmd bob market");
        assertTrue(out.contains("bob: §7Reason: §fScamming"), out);
    }

    @Test
    void expiredListingsMoveToTheCollectionBoxInOneTransaction() throws SQLException {
        run("join alice op", "give alice diamond_sword 1", "cmd alice market sell 100");
        MarketItem listing = onlyListing();

        // A collection row that cannot be written (no item) undoes the listing's deletion too.
        CollectableItem broken = new CollectableItem(ALICE, null, CollectableItem.CollectionType.EXPIRED_LISTING, 0);
        // The call returns false because the collection row has no item.
        assertFalse(plugin().getDatabaseManager().processExpiredListingsTransaction(List.of(listing.getId()),
                List.of(broken)));
        assertEquals(1, count("SELECT COUNT(*) FROM market_listings"));
        assertEquals(0, count("SELECT COUNT(*) FROM collection_items"));

        // The marketplace task moves the expired listing into the seller's collection box.
        listing.expire();
        // Six thousand ticks give the repeating marketplace task time to run.
        run("tick 6000");
        assertTrue(plugin().getAuctionManager().getActiveListings().isEmpty());
        assertEquals(0, count("SELECT COUNT(*) FROM market_listings"));
        assertEquals(1, count("SELECT COUNT(*) FROM collection_items WHERE type = 'EXPIRED_LISTING'"));
        // The collection manager sees the moved listing as one item in alice's box.
        assertEquals(1, plugin().getCollectionManager().getItemCount(ALICE));
    }

    @Test
    void withoutVaultAPurchaseMovesMoneyBetweenDatabaseBalances() throws IOException {
        // The config file is edited on disk before the restart because use-vault is only picked up
        // when the plug-in starts.
        Path config = dataFolder.resolve("config.yml");
        Files.writeString(config, Files.readString(config).replace("use-vault: true", "use-vault: false"));
        restart();
        // These deposits go into database balances, since Vault is now off.
        plugin().getEconomyManager().depositPlayer(ALICE, 10);
        plugin().getEconomyManager().depositPlayer(BOB, 500);

        run("join alice", "join bob", "give alice diamond_sword 1", "cmd alice market sell 100",
                "cmd bob market", "click bob 10", "click bob 11");

        assertTrue(plugin().getAuctionManager().getActiveListings().isEmpty());
        assertEquals(Material.DIAMOND_SWORD, host.player("bob").getInventory().getItem(0).getType());
        // Bob paid the 100 price from his 500.
        assertEquals(400, plugin().getDatabaseManager().getPlayerBalance(BOB));
        assertEquals(105, plugin().getDatabaseManager().getPlayerBalance(ALICE)); // 10 - 5 % fee + 100
        // The host's Vault economy stays at zero, showing no money passed through it.
        assertEquals(0, host.economy().getBalance(BOB));
        assertEquals(0, host.economy().getBalance(ALICE));
    }
}
