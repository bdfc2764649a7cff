/*
 * Checks timed and stored behaviour: settling an ended auction, broadcasting an advertisement,
 * re-saving the collection box to the database, keeping shops in JSON or SQLite across restarts,
 * and keeping trade history after a restart. Time passes through "tick" lines. Restarts go through
 * restart() or a new ConsoleHost on the same data folder. The sql helper reads or changes the
 * plug-in's database directly.
 */
package MPP.marketPlacePlus;

import MPP.marketPlacePlus.models.PlayerShop;
import host.ConsoleHost;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 60-69: the marketplace task, advertisement broadcasts, housekeeping timers and persistence.
 * Covered elsewhere: 61 (expired listings) and 64 (notifications) and 66 (placeholders) by JoinedPartsTest,
 * 67 by another helper; 65 (Discord) posts to the network only.
 */
class BackgroundJobsTest extends HostTest {

    @Test
    void endedAuctionPaysTheSellerAndBoxesTheItemForTheWinner() {
        // Slot 8 of the Auction House opens the sell screen, where alice starts an auction that
        // bob then bids on.
        run("join alice", "money alice 1000", "give alice diamond 5", "cmd alice market", "click alice 8",
                "clickinv alice 0", "click alice 16", "click alice 31",
                "join bob", "money bob 1000", "cmd bob market", "click bob 10", "click bob 32", "close bob");
        // The listing is expired directly, so the ticks that follow end it without waiting out its
        // duration.
        plugin().getAuctionManager().getAllListings().get(0).expire();
        String out = run("tick 6000");
        // alice receives 98 after tax on the 100 bid, and 1093 = 1000 − 5 fee + 98.
        assertTrue(out.contains("alice: §7You received §a$98.00 §7after tax."), out);
        assertEquals(1093.0, host.economy().getBalance(host.player("alice").getUniqueId()), 0.001);
        assertEquals(1, plugin().getCollectionManager().getItemCount(host.player("bob").getUniqueId()));
        assertTrue(plugin().getAuctionManager().getAllListings().isEmpty());
    }

    @Test
    void activeAdvertisementIsBroadcastEachInterval() {
        aliceShopSellsDiamondsAt10();
        // From alice's shop, slots 48, 16 and 13 lead to an advertisement, whose text she types in
        // chat.
        run("money alice 5000", "cmd alice shops my", "click alice 10", "click alice 48", "click alice 16", "click alice 13",
                "chat alice Cheap diamonds", "close alice");
        // After these ticks, the advertisement has been broadcast to the console.
        String out = run("tick 36000");
        assertTrue(out.contains("console: §6[AD] §eAshop §7- §fCheap diamonds"), out);
    }

    @Test
    void hourlyCollectionSyncResavesItemsTheDatabaseLost() throws SQLException {
        run("join alice", "money alice 1000", "give alice diamond 5", "cmd alice market sell 100");
        // Expiring the listing and ticking move it into the collection box.
        plugin().getAuctionManager().getAllListings().get(0).expire();
        run("tick 6000");
        // The rows are removed from the table while the plug-in still holds the item in memory.
        sql("DELETE FROM collection_items");
        run("tick 72000");
        // After the longer wait the item has been written back, giving exactly one row.
        assertEquals(1, sql("SELECT COUNT(*) FROM collection_items"));
    }

    @Test
    void jsonShopStorageKeepsAShopAcrossRestart() throws Exception {
        // The storage setting is saved before the restart so that the next start reads it.
        plugin().getConfig().set("player-shops.storage", "json");
        plugin().saveConfig();
        restart();
        aliceShopSellsDiamondsAt10();
        restart();
        PlayerShop shop = plugin().getShopManager().getAllShops().get(0);
        assertEquals("Ashop", shop.getShopName());
        assertEquals(10.0, shop.getItems().values().iterator().next().getPrice(), 0.001);
        // The shop is also written to data/shops.json inside the data folder.
        assertTrue(Files.readString(dataFolder.resolve(Path.of("data", "shops.json"))).contains("Ashop"));
    }

    @Test
    void tradeAndPriceHistorySurviveRestart() {
        run("join alice", "join bob", "money alice 1000", "money bob 1000", "give alice diamond 1",
                "cmd alice market sell 100", "cmd bob market", "click bob 10", "click bob 11", "close bob");
        restart();
        // After the restart, alice lists another diamond at 90 and the listing shows the earlier
        // sale price. Her history names bob as the buyer.
        String out = run("join alice", "join bob", "money alice 1000", "give alice diamond 1", "cmd alice market sell 90",
                "cmd bob market", "cmd alice market history");
        assertTrue(out.contains("§7Last sold for: §f$100.00"), out);
        assertTrue(out.contains("§eSold to: §fbob"), out);
    }

    /** Alice opens a shop selling her 5 diamonds at 10 each (shop slot 18). */
    private void aliceShopSellsDiamondsAt10() {
        run("join alice", "money alice 10000", "give alice diamond 5", "cmd alice shops create Ashop", "chat alice none",
                "click alice 10", "click alice 49 shift-left", "click alice 18 right", "click alice 11", "click alice 22",
                "close alice");
    }

    /** Runs one statement on the plug-in's database; a query gives its first number, an update the rows changed. */
    private int sql(String statement) throws SQLException {
        try (Connection conn = plugin().getDatabaseManager().getConnection(); Statement st = conn.createStatement()) {
            if (!st.execute(statement)) {
                return st.getUpdateCount();
            }
            // An empty result set gives 0.
            try (ResultSet rs = st.getResultSet()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    @Test
    void aShopWhoseWorldIsNotLoadedKeepsItsPlaceInShopsDb() throws Exception {
        // The database edit that follows is made while the plug-in is stopped.
        signShopThenStop();
        String db = "jdbc:sqlite:" + dataFolder.resolve("shops.db");
        try (Connection conn = DriverManager.getConnection(db); Statement st = conn.createStatement()) {
            // Both the shop's world and its chest's world are set to nether, which the host has
            // not loaded.
            st.executeUpdate("UPDATE shops SET world_name = 'nether', chest_world = 'nether'");
        }
        // Starting loads the shops and stopping saves them. The row must come back with its worlds
        // and coordinates unchanged.
        startThenStop();
        try (Connection conn = DriverManager.getConnection(db); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT world_name, loc_y, chest_world, chest_x FROM shops")) {
            assertTrue(rs.next());
            assertEquals("nether 64.0 nether 10", rs.getString(1) + " " + rs.getDouble(2) + " " + rs.getString(3) + " "
                    + rs.getInt(4));
        }
    }

    @Test
    void aShopsJsonEntryThatFailsToLoadKeepsTheOthersAndStaysInTheFile() throws Exception {
        plugin().getConfig().set("player-shops.storage", "json");
        plugin().saveConfig();
        restart();
        signShopThenStop();
        Path file = dataFolder.resolve(Path.of("data", "shops.json"));
        // Every world value becomes nether, and an entry with nothing but an id is put first in
        // the shops array.
        Files.writeString(file, Files.readString(file).replace("\"world\": \"world\"", "\"world\": \"nether\"")
                .replaceFirst("\"shops\": \\[", "\"shops\": [{\"id\": \"broken\"},"));
        // A new host starts on the edited folder. Gems must still load even though the entry
        // before it fails.
        host = new ConsoleHost(dataFolder);
        host.start();
        assertEquals("Gems", plugin().getShopManager().getAllShops().get(0).getShopName());
        host.stop();
        String json = Files.readString(file);
        // The failed entry is written back on stop and is not dropped. Splitting on nether into 3
        // parts means the word occurs exactly twice.
        assertTrue(json.contains("\"broken\""), json);
        // The shop's place and its chest's stay in the world that is not loaded.
        assertEquals(3, json.split("nether", -1).length, json);
    }

    /** alice makes the shop "Gems" with a sign on a chest at 10 64 10, and the plug-in stops. */
    private void signShopThenStop() {
        // Places a chest at 10 64 10 and a south-facing wall sign at z 11 beside it. The sign's
        // lines, separated by |, begin with [shop] and name the shop Gems.
        run("join alice", "place chest 10 64 10", "place oak_wall_sign 10 64 11 south", "sign alice 10 64 11 [shop]|Gems||");
        host.stop();
    }

    /** Starts the plug-in on the same data folder and stops it, which saves every shop. */
    private void startThenStop() {
        // host is replaced by the new host, so any later code uses the restarted one.
        host = new ConsoleHost(dataFolder);
        host.start();
        host.stop();
    }
}
