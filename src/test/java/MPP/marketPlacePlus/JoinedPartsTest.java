/*
 * Checks features that only show up once they are joined to the rest of the plug-in: the outbid
 * title, placeholder data built by the cache manager, shop tax records, the periodic shop save,
 * the item tag on listings and the placeholder values. Two helpers set up a diamond auction or a
 * shop selling diamonds at 10 through fixed screen clicks. papi reads one placeholder's printed
 * value out of the host's output.
 */
package MPP.marketPlacePlus;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Notifications, placeholder data, the periodic shop save, item tags and the placeholders joined to their data.
 */
class JoinedPartsTest extends HostTest {

    @Test
    void outbidPlayerGetsTheOutbidTitle() {
        aliceAuctionsDiamonds();
        // Bob bids first, and carol's bid then outbids him, so he receives the title with the new
        // bid of $110.00.
        String out = run("join bob", "money bob 1000", "cmd bob market", "click bob 10", "click bob 32",
                "join carol", "money carol 1000", "cmd carol market", "click carol 10", "click carol 32");
        assertTrue(out.contains("bob [title] §c§lOutbid! | §eDiamond §7- new bid §e$110.00"), out);
    }

    @Test
    void placeholderDataIsComputedAtStartAndOnEachRefresh() throws InterruptedException {
        run("join alice", "money alice 1000", "give alice diamond 5", "cmd alice market sell 100");
        restart();
        // The CacheManager executor computes the data at start, off the main thread.
        for (int i = 0; i < 500 && plugin().getCacheManager().getPlaceholderData().getAverageItemPrice() == 0; i++) {
            Thread.sleep(10);
        }
        // One listing at 100 gives an average of 100.00.
        assertEquals("100.00", papi("-", "mpp_averageprice"));
        run("join alice", "join bob", "money bob 1000", "cmd bob market", "click bob 10", "click bob 11");
        // The executor repeats it every 5 minutes of real time; the test runs that refresh at once.
        plugin().getCacheManager().getPlaceholderData().updateCacheData();
        // Bob's purchase of that listing makes up the whole traded volume of 100.00.
        assertEquals("100.00", papi("-", "mpp_totalvolume"));
        assertEquals("alice", papi("bob", "mpp_top_1_seller"));
    }

    @Test
    void shopSalesRecordTaxCollectedAndTaxSaved() {
        aliceShopSellsDiamondsAt10();
        run("join bob", "money bob 1000", "cmd bob shops", "click bob 10", "click bob 18");
        // One sale of a diamond at 10 records 0.20 tax.
        assertEquals("0.20", papi("-", "mpp_taxcollected"));
        // With the bypass permission on the seller, the second sale's tax is counted as saved for
        // alice and the collected total stays at 0.20.
        run("perm alice marketplaceplus.admin.bypass.tax true", "click bob 18 middle", "click bob 30");
        assertEquals("0.20", papi("alice", "mpp_tax_saved"));
        assertEquals("0.20", papi("-", "mpp_taxcollected"));
    }

    @Test
    void periodicSaveWritesAChangedShop() {
        aliceShopSellsDiamondsAt10();
        // The rename is made only in memory. The load from disk below sees it only if the periodic
        // save ran during the ticks.
        plugin().getShopManager().getAllShops().get(0).setShopName("Renamed");
        run("tick 6000");
        assertEquals("Renamed", plugin().getShopDataManager().loadAllShops().get(0).getShopName());
    }

    @Test
    void listedItemCarriesItsTagAndTheBoughtOneDoesNot() {
        // The tag key lives in the plug-in's namespace under item_uuid.
        NamespacedKey tag = new NamespacedKey(plugin(), "item_uuid");
        run("join alice", "money alice 1000", "give alice diamond 5", "cmd alice market sell 100");
        ItemStack listed = plugin().getAuctionManager().getAllListings().get(0).getItemStack();
        assertTrue(listed.getItemMeta().getPersistentDataContainer().has(tag, PersistentDataType.STRING));
        run("join bob", "money bob 1000", "cmd bob market", "click bob 10", "click bob 11");
        ItemStack bought = host.player("bob").getInventory().getItem(0);
        assertEquals(5, bought.getAmount());
        // The bought stack keeps its amount of 5 but loses the tag.
        assertFalse(bought.getItemMeta().getPersistentDataContainer().has(tag, PersistentDataType.STRING));
    }

    @Test
    void placeholdersReadTheirData() {
        aliceShopSellsDiamondsAt10();
        run("money alice 5000", "cmd alice shops my", "click alice 10", "click alice 48", "click alice 16", "click alice 13",
                "chat alice Cheap diamonds");
        // Alice's advertisement was just bought, so its cooldown reads 23h.
        assertEquals("23h", papi("alice", "mpp_time_advertisementcooldown"));
        run("give alice emerald 2", "cmd alice market sell 100", "give alice gold_ingot 3", "cmd alice market sell 50",
                "join bob", "money bob 1000", "cmd bob market", "click bob 11", "click bob 11");
        // Bob buys only one of alice's two market listings.
        assertEquals("1", papi("alice", "mpp_listings_sold"));
        assertEquals("100.00", papi("alice", "mpp_listings_earnings"));
        // The other listing is expired, so after the ticks it is the one item in alice's
        // collection box.
        plugin().getAuctionManager().getAllListings().stream().filter(item -> !item.isSold()).forEach(item -> item.expire());
        run("tick 6000");
        assertEquals("1", papi("alice", "mpp_collection_items"));
        assertEquals("1", papi("alice", "mpp_collection_total"));
        // The leaderboards come from the cached data, so it is refreshed before they are read.
        plugin().getCacheManager().getPlaceholderData().updateCacheData();
        assertEquals("alice", papi("bob", "mpp_leaderboard_sales_1"));
        assertEquals("bob", papi("bob", "mpp_leaderboard_purchases_1"));
        // The in-memory 10 % rate applies at once: the tax on 200 is 200 × 0.10 = 20.00.
        plugin().getConfig().set("player-shops.shop-tax-percentage", 10.0);
        assertEquals("10.0%", papi("bob", "mpp_tax_rate"));
        assertEquals("20.00", papi("bob", "mpp_tax_nextamount_200"));
    }

    /** Alice sets up an auction of her 5 diamonds at the default starting bid of 100. */
    private void aliceAuctionsDiamonds() {
        run("join alice", "money alice 1000", "give alice diamond 5", "cmd alice market", "click alice 8",
                "clickinv alice 0", "click alice 16", "click alice 31");
    }

    /** Alice opens a shop selling her 5 diamonds at 10 each (shop slot 18). */
    private void aliceShopSellsDiamondsAt10() {
        run("join alice", "money alice 10000", "give alice diamond 5", "cmd alice shops create Ashop", "chat alice none",
                "click alice 10", "click alice 49 shift-left", "click alice 18 right", "click alice 11", "click alice 22",
                "close alice");
    }

    /** The value a placeholder gives, as the host prints it. */
    private String papi(String who, String placeholder) {
        String out = run("papi " + who + " " + placeholder);
        String mark = "%" + placeholder + "% = ";
        // The value starts right after the "%name% = " mark the host prints.
        int at = out.indexOf(mark) + mark.length();
        // The value runs up to the end of that output line.
        return out.substring(at, out.indexOf('\n', at));
    }
}
