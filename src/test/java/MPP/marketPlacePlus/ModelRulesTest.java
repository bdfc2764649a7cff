/*
 * Checks the model classes directly, with no host or plugin: MarketItem's bidding arithmetic,
 * PlayerShop's stock checks on purchase, and the time window in which a ShopAdvertisement counts
 * as active. Each test builds its objects by hand and reads their getters straight after each
 * call.
 */
package MPP.marketPlacePlus;

import MPP.marketPlacePlus.models.MarketItem;
import MPP.marketPlacePlus.models.PlayerShop;
import MPP.marketPlacePlus.models.ShopAdvertisement;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import java.time.LocalDateTime;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The model rules the auction, shop and advert jobs rest on. */
class ModelRulesTest {

    @Test
    void bidRaisesMinimumNextBidAndHighestBidder() {
        LocalDateTime now = LocalDateTime.now();
        MarketItem auction = new MarketItem(UUID.randomUUID().toString(), UUID.randomUUID(), "alice",
                new ItemStack(Material.DIAMOND), 100, now, now.plusHours(1), "MATERIALS", "data");
        // The first argument sets the opening price and the second the bid step; before any bid
        // the minimum next bid equals the opening price.
        auction.enableAuction(100, 10);
        assertEquals(100, auction.getMinimumBid());

        UUID bob = UUID.randomUUID();
        UUID carol = UUID.randomUUID();
        auction.placeBid(bob, "bob", 100);
        // After the first bid the minimum is the current bid plus the step: 100 + 10 = 110.
        assertEquals(110, auction.getMinimumBid());
        auction.placeBid(carol, "carol", 150);
        // A bid above the minimum is taken as given, and the minimum follows it: 150 + 10 = 160.
        assertEquals(160, auction.getMinimumBid());
        assertEquals(carol, auction.getHighestBidderId());
        assertEquals("carol", auction.getHighestBidderName());
        assertEquals(150, auction.getCurrentBid());
        // Each accepted bid is counted, so two calls to placeBid give two.
        assertEquals(2, auction.getTotalBids());
    }

    @Test
    void purchaseTakesStockOnlyWhenThereIsEnough() {
        PlayerShop shop = new PlayerShop(UUID.randomUUID().toString(), UUID.randomUUID(), "alice", "Bakery", "",
                LocalDateTime.now());
        // Shop slot 0 gets a price of 5 and a stock of 10.
        shop.addItem(0, new ItemStack(Material.BREAD, 16), 5, 10);

        // 3 of 10 is enough, so the purchase succeeds and the stock drops to 7.
        assertTrue(shop.purchaseItem(0, 3));
        assertEquals(7, shop.getItems().get(0).getStock());
        // 8 is more than the 7 left, so the purchase is refused and the stock stays.
        assertFalse(shop.purchaseItem(0, 8));
        // Slot 1 holds no item, so any purchase from it is refused.
        assertFalse(shop.purchaseItem(1, 1));
        assertEquals(7, shop.getItems().get(0).getStock());
    }

    @Test
    void advertStopsBeingActiveAtItsEnd() {
        LocalDateTime now = LocalDateTime.now();
        UUID owner = UUID.randomUUID();
        assertTrue(new ShopAdvertisement("s", owner, "Bakery", "Bread!", now.minusHours(1), now.plusHours(1), 10)
                .isActive());
        // An advert whose end is the instant it was made is no longer active by the time isActive
        // runs.
        assertFalse(new ShopAdvertisement("s", owner, "Bakery", "Bread!", now.minusHours(1), now, 10).isActive());
        // An advert whose start is still ahead is not active yet.
        assertFalse(new ShopAdvertisement("s", owner, "Bakery", "Bread!", now.plusHours(1), now.plusHours(2), 10)
                .isActive());
    }
}
