/*
 * Runs the auction house in memory: fixed-price listings and timed auctions are keyed by a random
 * UUID string, indexed per seller, and written through to the database manager. Both creation
 * paths check ban status, item type, the per-seller limit, the price range and the listing fee
 * before a listing is stored in both maps. Purchases, cancellations and bids hold the lock on the
 * listings map while they check and change a listing, while expiry cleanup and auction settlement
 * are synchronized on the manager itself. A bid's money is taken when the bid is placed and
 * deposited back when it is beaten or the auction goes away. At the end, the seller is paid the
 * winning bid minus a tax and the item goes to the winner's collection. loadListings rebuilds the
 * maps from the database and deletes rows already marked sold.
 */
package MPP.marketPlacePlus.managers;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.models.Bid;
import MPP.marketPlacePlus.models.CollectableItem;
import MPP.marketPlacePlus.models.MarketItem;
import MPP.marketPlacePlus.models.TradeHistory;
import MPP.marketPlacePlus.utils.AntiScamUtils;
import MPP.marketPlacePlus.utils.ItemUtils;
import MPP.marketPlacePlus.utils.PlayerUtils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class AuctionManager {

    private final MarketPlacePlus plugin;
    /**
     * Every listing not yet removed, fixed-price and auction alike. A bought fixed-price listing
     * stays here marked sold, so readers filter on isSold. Sold rows are only dropped when
     * loadListings runs.
     */
    private final Map<String, MarketItem> listings; // Key: listing ID
    /**
     * The inner lists are plain ArrayLists inside a concurrent map. Removal paths drop a seller's
     * entry once its list is empty. An ID here may no longer be in listings, so readers filter out
     * nulls.
     */
    private final Map<UUID, List<String>> playerListings; // Key: player UUID, Value: list of listing IDs
    /**
     * Only createAuction adds an entry here, and loadListings does not fill it. placeBid therefore
     * has to tolerate a missing list.
     */
    private final Map<String, List<Bid>> auctionBids; // Key: listing ID, Value: list of bids
    /**
     * Epoch milliseconds of the seller's last bulkSell call that created at least one listing.
     */
    private final Map<UUID, Long> bulkSellCooldowns;

    public AuctionManager(MarketPlacePlus plugin) {
        this.plugin = plugin;
        this.listings = new ConcurrentHashMap<>();
        this.playerListings = new ConcurrentHashMap<>();
        this.auctionBids = new ConcurrentHashMap<>();
        this.bulkSellCooldowns = new ConcurrentHashMap<>();
    }


    /**
     * Returns true only when the listing is stored in memory and passed to the database. Each
     * early return sends the seller a message, except a banned player, whose message is left to
     * PlayerUtils.checkBanned. The fee is withdrawn before serialization, so a serialization
     * failure has to give it back.
     */
    public boolean createListing(Player seller, ItemStack item, double price) {
        if (PlayerUtils.checkBanned(seller, plugin)) {
            return false;
        }
        // The three air types cannot be listed, and isItem also rejects materials that exist only
        // as placed blocks.
        if (item == null || item.getType() == Material.AIR || item.getType() == Material.VOID_AIR || item.getType() == Material.CAVE_AIR || !item.getType().isItem()) {
            plugin.getLanguageManager().send(seller, "auction.invalid-item-type");
            return false;
        }

        UUID sellerId = seller.getUniqueId();
        int maxListings = plugin.getConfig().getInt("auction-house.max-listings-per-player");

        // The count includes expired listings that cleanup has not yet removed. Holding the bypass
        // permission skips the limit entirely.
        if (getPlayerListingCount(sellerId) >= maxListings && !seller.hasPermission("marketplaceplus.admin.bypass.limit")) {
            plugin.getLanguageManager().send(seller, "auction.max-listings-with-count", "max", maxListings);
            return false;
        }

        // The lower bound never drops below 0.01. For example, a configured min-price of 0 or -5
        // still rejects a price of 0.
        double minPrice = Math.max(0.01, plugin.getConfig().getDouble("auction-house.min-price"));
        double maxPrice = plugin.getConfig().getDouble("auction-house.max-price");

        if (price < minPrice || price > maxPrice || price < 0) {
            plugin.getLanguageManager().send(seller, "auction.price-out-of-range", "min", plugin.getEconomyManager().formatMoney(minPrice), "max", plugin.getEconomyManager().formatMoney(maxPrice));
            return false;
        }

        double listingFeePercentage = plugin.getConfig().getDouble("auction-house.listing-fee-percentage");
        // The fee is a percentage of the asking price. For example, a price of 1000 at 5 percent
        // gives a fee of 50. With the percentage at 0, the fee is 0 and no balance check happens.
        double fee = price * (listingFeePercentage / 100.0);
        if (fee > 0 && !seller.hasPermission("marketplaceplus.admin.bypass.fee")) {
            if (!plugin.getEconomyManager().hasBalance(seller, fee)) {
                plugin.getLanguageManager().send(seller, "auction.fee-required", "amount",
                    plugin.getEconomyManager().formatMoney(fee));
                return false;
            }
            if (!plugin.getEconomyManager().withdrawPlayer(seller, fee)) {
                plugin.getLanguageManager().send(seller, "auction.fee-withdraw-failed");
                return false;
            }
        }

        String id = UUID.randomUUID().toString();
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime expiry = now.plusHours(plugin.getConfig().getInt("auction-house.listing-duration-hours"));

        // Runs before serializeItem, so the stored string is made after any change the tag makes
        // to the item.
        AntiScamUtils.assignItemUUID(item, plugin);
        String category = ItemUtils.getCategory(item);
        String serialized = ItemUtils.serializeItem(item);

        if (serialized == null) {
            // Repeats the withdrawal condition, so only a fee that was actually taken is deposited
            // back.
            if (fee > 0 && !seller.hasPermission("marketplaceplus.admin.bypass.fee")) {
                plugin.getEconomyManager().depositPlayer(seller, fee);
            }
            plugin.getLanguageManager().send(seller, "auction.serialize-failed");
            plugin.getLogger().warning("Failed to serialize item for player " + seller.getName());
            return false;
        }

        // A clone is stored, so later changes to the player's own stack do not reach the listing.
        MarketItem marketItem = new MarketItem(id, sellerId, seller.getName(), item.clone(),
            price, now, expiry, category, serialized);

        listings.put(id, marketItem);
        playerListings.computeIfAbsent(sellerId, k -> new ArrayList<>()).add(id);

        // The listing is already in both maps before it is saved, so it is visible to buyers even
        // while the database write runs.
        plugin.getDatabaseManager().saveListing(marketItem);
        if (plugin.getDiscordWebhookManager() != null) {
            plugin.getDiscordWebhookManager().sendListingNotification(marketItem, seller);
        }

        return true;
    }

    /**
     * Lists several stacks that match the template, one listing per stack, each at the same price.
     * Returns how many listings were created, and 0 on every early exit. Inventory slots are
     * cleared only for stacks that were actually listed.
     */
    public int bulkSell(Player seller, ItemStack templateItem, double pricePerItem) {
        if (PlayerUtils.checkBanned(seller, plugin)) {
            return 0;
        }
        // The cooldown defaults to 30 seconds, which is 30000 ms.
        long cooldownMs = plugin.getConfig().getLong("auction-house.bulk-sell-cooldown-seconds", 30) * 1000L;
        Long lastBulkSell = bulkSellCooldowns.get(seller.getUniqueId());
        if (lastBulkSell != null && System.currentTimeMillis() - lastBulkSell < cooldownMs) {
            // Integer division rounds down. For example, a 30000 ms cooldown with 12500 ms elapsed
            // reports 17 seconds.
            long remaining = (cooldownMs - (System.currentTimeMillis() - lastBulkSell)) / 1000;
            plugin.getLanguageManager().send(seller, "auction.bulksell-cooldown", "seconds", remaining);
            return 0;
        }

        int maxBulkItems = plugin.getConfig().getInt("auction-house.max-bulk-sell-items", 10);
        int maxListings = plugin.getConfig().getInt("auction-house.max-listings-per-player");
        int currentListings = getPlayerListingCount(seller.getUniqueId());
        // Can be negative when a player is already over the limit, for example after the
        // configured limit was lowered.
        int slotsAvailable = maxListings - currentListings;

        if (!seller.hasPermission("marketplaceplus.admin.bypass.limit")) {
            if (slotsAvailable <= 0) {
                plugin.getLanguageManager().send(seller, "auction.max-listings-reached");
                return 0;
            }
            // Caps the batch to the free slots. For example, max-bulk 10, limit 20 and 15 current
            // listings allow 5 stacks.
            maxBulkItems = Math.min(maxBulkItems, slotsAvailable);
        }

        double minPrice = Math.max(0.01, plugin.getConfig().getDouble("auction-house.min-price"));
        double maxPrice = plugin.getConfig().getDouble("auction-house.max-price");

        if (pricePerItem < minPrice || pricePerItem > maxPrice) {
            plugin.getLanguageManager().send(seller, "auction.price-out-of-range", "min", plugin.getEconomyManager().formatMoney(minPrice), "max", plugin.getEconomyManager().formatMoney(maxPrice));
            return 0;
        }

        List<Integer> matchingSlots = new ArrayList<>();
        // The held slot is skipped, so the stack in the player's hand is never listed here.
        // isSimilar ignores stack size, so stacks of any amount match the template.
        for (int i = 0; i < seller.getInventory().getSize(); i++) {
            if (i == seller.getInventory().getHeldItemSlot()) {
                continue;
            }
            ItemStack slotItem = seller.getInventory().getItem(i);
            if (slotItem != null && slotItem.isSimilar(templateItem)) {
                matchingSlots.add(i);
                if (matchingSlots.size() >= maxBulkItems) {
                    break;
                }
            }
        }

        if (matchingSlots.isEmpty()) {
            plugin.getLanguageManager().send(seller, "auction.bulksell-no-match");
            return 0;
        }

        // The fee is charged per stack, not per item. For example, 4 matching stacks at 200 each
        // with a 5 percent rate give a total fee of 4 × 10 = 40.
        double feeRate = plugin.getConfig().getDouble("auction-house.listing-fee-percentage") / 100.0;
        double totalFee = 0;
        int itemCount = 0;
        for (int slot : matchingSlots) {
            ItemStack item = seller.getInventory().getItem(slot);
            if (item != null) {
                totalFee += pricePerItem * feeRate;
                itemCount++;
            }
        }

        // This is only a balance check. The money is withdrawn stack by stack in the loop below.
        if (!seller.hasPermission("marketplaceplus.admin.bypass.fee")) {
            if (!plugin.getEconomyManager().hasBalance(seller, totalFee)) {
                plugin.getLanguageManager().send(seller, "bulk.fee-required", "amount",
                    plugin.getEconomyManager().formatMoney(totalFee));
                return 0;
            }
        }

        int successCount = 0;
        double feesDeducted = 0;

        for (int slot : matchingSlots) {
            ItemStack item = seller.getInventory().getItem(slot);
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            // Stacks flagged as suspicious are skipped before any fee is taken for them.
            if (plugin.getConfig().getBoolean("protection.prevent-renamed-scams")) {
                if (AntiScamUtils.isItemSuspicious(item, plugin)) {
                    continue;
                }
            }

            double fee = pricePerItem * feeRate;
            if (!seller.hasPermission("marketplaceplus.admin.bypass.fee")) {
                if (!plugin.getEconomyManager().withdrawPlayer(seller, fee)) {
                    // A failed withdrawal ends the batch. Listings created earlier in the run stay
                    // in place and their fees stay charged.
                    break;
                }
                feesDeducted += fee;
            }

            String id = UUID.randomUUID().toString();
            LocalDateTime now = LocalDateTime.now();
            LocalDateTime expiry = now.plusHours(plugin.getConfig().getInt("auction-house.listing-duration-hours"));
            String category = ItemUtils.getCategory(item);
            String serialized = ItemUtils.serializeItem(item);

            // The fee for this stack is deposited back and taken off the running total, and the
            // stack stays in the inventory.
            if (serialized == null) {
                if (feesDeducted > 0) {
                    plugin.getEconomyManager().depositPlayer(seller, fee);
                    feesDeducted -= fee;
                }
                continue;
            }

            MarketItem marketItem = new MarketItem(id, seller.getUniqueId(), seller.getName(), item.clone(),
                pricePerItem, now, expiry, category, serialized);

            listings.put(id, marketItem);
            playerListings.computeIfAbsent(seller.getUniqueId(), k -> new ArrayList<>()).add(id);
            plugin.getDatabaseManager().saveListing(marketItem);

            // The slot is emptied only after the listing is stored and saved. Stacks that were
            // skipped or failed stay with the player.
            seller.getInventory().setItem(slot, null);
            successCount++;
        }

        // The cooldown starts only when something was listed, so a run that lists nothing can be
        // retried at once.
        if (successCount > 0) {
            bulkSellCooldowns.put(seller.getUniqueId(), System.currentTimeMillis());
            seller.updateInventory();
        }

        return successCount;
    }

    /**
     * Creates a timed auction whose starting bid also serves as the listing price. Ban, item,
     * limit and starting-bid failures send a message. A bad duration or increment returns false
     * silently. The item is serialized before the fee is taken, so a serialization failure costs
     * the seller nothing.
     */
    public boolean createAuction(Player seller, ItemStack item, double startingBid, double bidIncrement, int durationHours) {
        if (PlayerUtils.checkBanned(seller, plugin)) {
            return false;
        }
        if (item == null || item.getType() == Material.AIR || item.getType() == Material.VOID_AIR || item.getType() == Material.CAVE_AIR || !item.getType().isItem()) {
            plugin.getLanguageManager().send(seller, "auction.invalid-item-type");
            return false;
        }

        UUID sellerId = seller.getUniqueId();
        int maxListings = plugin.getConfig().getInt("auction-house.max-listings-per-player");

        if (getPlayerListingCount(sellerId) >= maxListings && !seller.hasPermission("marketplaceplus.admin.bypass.limit")) {
            plugin.getLanguageManager().send(seller, "auction.max-listings-with-count", "max", maxListings);
            return false;
        }

        // The bounds default to 100 and 100000 when unset, and the lower bound never drops below
        // 0.01.
        double minBid = Math.max(0.01, plugin.getConfig().getDouble("auction-house.auctions.min-starting-bid", 100));
        double maxBid = plugin.getConfig().getDouble("auction-house.auctions.max-starting-bid", 100000);

        if (startingBid < minBid || startingBid > maxBid || startingBid < 0) {
            plugin.getLanguageManager().send(seller, "auction.price-out-of-range", "min", plugin.getEconomyManager().formatMoney(minBid), "max", plugin.getEconomyManager().formatMoney(maxBid));
            return false;
        }

        // The duration must be at least one hour. The increment must be finite and not negative,
        // so an increment of 0 is accepted.
        if (durationHours <= 0 || Double.isNaN(bidIncrement) || Double.isInfinite(bidIncrement) || bidIncrement < 0) {
            return false;
        }

        AntiScamUtils.assignItemUUID(item, plugin);
        String category = ItemUtils.getCategory(item);
        String serialized = ItemUtils.serializeItem(item);

        if (serialized == null) {
            plugin.getLanguageManager().send(seller, "auction.serialize-failed");
            plugin.getLogger().warning("Failed to serialize item for auction by player " + seller.getName());
            return false;
        }

        double listingFeePercentage = plugin.getConfig().getDouble("auction-house.listing-fee-percentage");
        // The fee uses the same percentage as fixed-price listings, applied to the starting bid.
        // For example, a starting bid of 500 at 5 percent gives a fee of 25.
        double fee = startingBid * (listingFeePercentage / 100.0);

        if (fee > 0 && !seller.hasPermission("marketplaceplus.admin.bypass.fee")) {
            if (!plugin.getEconomyManager().hasBalance(seller, fee)) {
                plugin.getLanguageManager().send(seller, "auction.fee-required", "amount",
                    plugin.getEconomyManager().formatMoney(fee));
                return false;
            }
            if (!plugin.getEconomyManager().withdrawPlayer(seller, fee)) {
                plugin.getLanguageManager().send(seller, "auction.fee-withdraw-failed");
                return false;
            }
        }

        String id = UUID.randomUUID().toString();
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime expiry = now.plusHours(durationHours);

        MarketItem marketItem = new MarketItem(id, sellerId, seller.getName(), item,
            startingBid, now, expiry, category, serialized);
        // Turns the listing into an auction using the starting bid and the increment. placeBid
        // later checks isAuction and reads getMinimumBid from this item.
        marketItem.enableAuction(startingBid, bidIncrement);

        // Unlike createListing, the database save happens before the listing is put into the maps.
        plugin.getDatabaseManager().saveListing(marketItem);
        listings.put(id, marketItem);
        playerListings.computeIfAbsent(sellerId, k -> new ArrayList<>()).add(id);
        // An empty bid list that placeBid appends to. Without it, bids on this auction would be
        // saved but not kept in memory.
        auctionBids.put(id, new ArrayList<>());

        if (plugin.getDiscordWebhookManager() != null) {
            plugin.getDiscordWebhookManager().sendAuctionCreatedNotification(marketItem, seller);
        }
        plugin.getLanguageManager().send(seller, "auction.auction-created");
        plugin.getLanguageManager().send(seller, "ext.auction.your-auction-listed", "item", ItemUtils.getItemName(item));
        plugin.getLanguageManager().send(seller, "ext.auction.starting-bid-line", "amount", plugin.getEconomyManager().formatMoney(startingBid));
        plugin.getLanguageManager().send(seller, "ext.auction.duration-line", "hours", durationHours);
        if (fee > 0) {
            plugin.getLanguageManager().send(seller, "ext.auction.listing-fee-line", "amount",
                plugin.getEconomyManager().formatMoney(fee));
        }
        return true;
    }

    /**
     * Buys a listing at its current price for a buyer other than the seller. Locking the listings
     * map serializes this with cancelListing and placeBid, which lock the same object. Returns
     * true once the item has reached the buyer, even if a later step throws.
     */
    public boolean purchaseListing(Player buyer, String listingId) {
        synchronized (listings) {
            MarketItem item = listings.get(listingId);

            if (item == null || item.isSold() || item.isExpired()) {
                return false;
            }

            if (buyer.getUniqueId().equals(item.getSellerId())) {
                return false;
            }
            if (!plugin.getEconomyManager().hasBalance(buyer, item.getPrice())) {
                return false;
            }

            int collectionLimit = plugin.getConfig().getInt("collection.max-items", 100);
            // Decided before any money moves. If the stack does not fit in the inventory, it goes
            // to the collection box instead.
            boolean needsCollection = !ItemUtils.hasInventorySpace(buyer, item.getItemStack(),
                item.getItemStack().getAmount());

            // The collection-box limit, 100 by default, only blocks the purchase when the item
            // would have to go there.
            if (needsCollection && plugin.getCollectionManager().getItemCount(buyer.getUniqueId()) >= collectionLimit) {
                plugin.getLanguageManager().send(buyer, "collection.box-full");
                return false;
            }

            // The listing is marked sold and saved before the buyer is charged. If the withdrawal
            // then fails, markAsSold is called with nulls and the listing is saved again.
            item.markAsSold(buyer.getUniqueId(), buyer.getName());
            plugin.getDatabaseManager().updateListing(item);

            if (!plugin.getEconomyManager().withdrawPlayer(buyer, item.getPrice())) {
                item.markAsSold(null, null);
                plugin.getDatabaseManager().updateListing(item);
                return false;
            }

            // These flags record how far delivery and payment got, so the catch block knows what
            // to undo.
            boolean itemDelivered = false;
            boolean sellerPaid = false;

            try {
                if (needsCollection) {
                    plugin.getCollectionManager().addItem(
                        buyer.getUniqueId(),
                        item.getItemStack(),
                        CollectableItem.CollectionType.AUCTION_WON,
                        item.getPrice(),
                        false
                    );
                    plugin.getLanguageManager().send(buyer, "ext.auction.inventory-full-collection");
                    plugin.getLanguageManager().send(buyer, "ext.auction.use-collect-retrieve");
                    itemDelivered = true;
                } else {
                    ItemStack itemToGive = item.getItemStack().clone();
                    // Only the copy handed to the buyer loses the tag. The stack stored on the
                    // listing keeps it.
                    AntiScamUtils.clearItemUUID(itemToGive, plugin);
                    buyer.getInventory().addItem(itemToGive);
                    itemDelivered = true;
                }

                // The seller receives the full price, with no tax taken on this path.
                plugin.getEconomyManager().depositPlayer(item.getSellerId(), item.getPrice());
                sellerPaid = true;

                plugin.getPriceManager().recordPrice(item.getItemStack(), item.getPrice(), item.getItemStack().getAmount());
                plugin.getTradeHistoryManager().recordAuctionPurchase(item, buyer);
                plugin.getNotificationManager().notifySale(plugin.getServer().getPlayer(item.getSellerId()), buyer, ItemUtils.getItemName(item.getItemStack()), item.getPrice());
                if (plugin.getDiscordWebhookManager() != null) {
                    plugin.getDiscordWebhookManager().sendAuctionSaleNotification(item, buyer);
                }
                plugin.getCacheManager().invalidatePlayerCache(buyer.getUniqueId());
                plugin.getCacheManager().invalidatePlayerCache(item.getSellerId());
                plugin.getCacheManager().invalidateListingCache();

                return true;

            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to complete purchase", e);

                // If the item was not delivered, the listing is reset and the buyer refunded. If
                // the item was delivered but the seller was not paid, the seller is paid now. For
                // example, an exception from recordPrice after the seller was paid undoes nothing
                // and returns true.
                if (!itemDelivered) {
                    item.markAsSold(null, null);
                    plugin.getDatabaseManager().updateListing(item);
                    plugin.getEconomyManager().depositPlayer(buyer, item.getPrice());
                } else if (!sellerPaid) {
                    plugin.getEconomyManager().depositPlayer(item.getSellerId(), item.getPrice());
                }

                return itemDelivered;
            }
        }
    }

    /**
     * Lets the owner take back an unsold listing, including one that has expired. Any held bid is
     * refunded first. The item then goes to the seller's inventory, or to the collection box when
     * it does not fit. Finally the listing leaves memory, the caches and the database.
     */
    public boolean cancelListing(Player seller, String listingId) {
        synchronized (listings) {
            MarketItem item = listings.get(listingId);

            if (item == null || !item.getSellerId().equals(seller.getUniqueId()) || item.isSold()) {
                return false;
            }
            refundHeldBid(item);

            if (!ItemUtils.hasInventorySpace(seller, item.getItemStack(), item.getItemStack().getAmount())) {
                plugin.getCollectionManager().addItem(seller.getUniqueId(), item.getItemStack(), CollectableItem.CollectionType.CANCELLED_LISTING, item.getPrice());
                plugin.getLanguageManager().send(seller, "ext.auction.inventory-full-collection");
                plugin.getLanguageManager().send(seller, "ext.auction.use-collect-retrieve");
            } else {
                ItemStack itemToGive = item.getItemStack().clone();
                AntiScamUtils.clearItemUUID(itemToGive, plugin);
                seller.getInventory().addItem(itemToGive);
            }

            listings.remove(listingId);
            // Removes the ID and returns null for an empty list, which drops the seller's entry
            // from the map.
            playerListings.computeIfPresent(seller.getUniqueId(), (k, list) -> {
                list.remove(listingId);
                return list.isEmpty() ? null : list;
            });

            plugin.getCacheManager().invalidatePlayerCache(seller.getUniqueId());
            plugin.getCacheManager().invalidateListingCache();
            plugin.getDatabaseManager().deleteListing(listingId);

            return true;
        }
    }

    /**
     * Gives the highest bidder back the bid held for an auction that goes away without a winner.
     */
    private void refundHeldBid(MarketItem item) {
        // currentBid is the amount that placeBid withdrew from this bidder, so depositing it
        // settles the hold exactly.
        if (item.isAuction() && item.getHighestBidderId() != null) {
            plugin.getEconomyManager().depositPlayer(item.getHighestBidderId(), item.getCurrentBid());
        }
    }

    /**
     * Places a bid on an active auction that is not the bidder's own. The full bid is taken from
     * the bidder now and held until they are outbid, the auction ends or it is removed.
     */
    public boolean placeBid(Player bidder, String auctionId, double bidAmount) {
        synchronized (listings) {
            MarketItem auction = listings.get(auctionId);

            if (auction == null || !auction.isAuction() || auction.isSold() || auction.isExpired()) {
                plugin.getLanguageManager().send(bidder, "auction.no-longer-active");
                return false;
            }

            if (auction.getSellerId().equals(bidder.getUniqueId())) {
                plugin.getLanguageManager().send(bidder, "auction.cannot-bid-own");
                return false;
            }

            // The threshold comes from the auction item itself. Any bid below it is rejected
            // before any money moves.
            double minimumBid = auction.getMinimumBid();
            if (bidAmount < minimumBid) {
                plugin.getLanguageManager().send(bidder, "auction.bid-too-low", "amount", plugin.getEconomyManager().formatMoney(minimumBid));
                return false;
            }

            // The cap defaults to 1,000,000,000 when unset.
            double maxBid = plugin.getConfig().getDouble("auction-house.max-bid-amount", 1_000_000_000);
            if (bidAmount > maxBid) {
                plugin.getLanguageManager().send(bidder, "ext.auction.bid-max-exceeded", "amount",
                    plugin.getEconomyManager().formatMoney(maxBid));
                return false;
            }

            if (!plugin.getEconomyManager().hasBalance(bidder, bidAmount)) {
                plugin.getLanguageManager().send(bidder, "general.insufficient-funds");
                return false;
            }

            // The new bid is withdrawn before the previous bidder is refunded. A failed withdrawal
            // therefore leaves both the auction and the previous hold unchanged.
            if (!plugin.getEconomyManager().withdrawPlayer(bidder, bidAmount)) {
                plugin.getLanguageManager().send(bidder, "ext.auction.bid-withdraw-failed");
                return false;
            }

            // Captured before auction.placeBid overwrites the highest bidder and the current bid.
            UUID previousBidderId = auction.getHighestBidderId();
            double previousBid = auction.getCurrentBid();

            // The previous highest bidder gets their held amount back, also when they are the one
            // bidding now; only a different player is told they were outbid.
            if (previousBidderId != null) {
                plugin.getEconomyManager().depositPlayer(previousBidderId, previousBid);
            }
            if (previousBidderId != null && !previousBidderId.equals(bidder.getUniqueId())) {
                Player previousBidder = plugin.getServer().getPlayer(previousBidderId);
                if (previousBidder != null) {
                    plugin.getLanguageManager().send(previousBidder, "ext.auction.outbid-msg",
                        "item", ItemUtils.getItemName(auction.getItemStack()), "amount",
                        plugin.getEconomyManager().formatMoney(previousBid));
                    // The chat message shows the previous bid, while the notification is given the
                    // new bid amount.
                    plugin.getNotificationManager().notifyOutbid(previousBidder, ItemUtils.getItemName(auction.getItemStack()), bidAmount);
                }
            }
            auction.placeBid(bidder.getUniqueId(), bidder.getName(), bidAmount);

            String bidId = UUID.randomUUID().toString();
            Bid bid = new Bid(bidId, auctionId, bidder.getUniqueId(), bidder.getName(), bidAmount, LocalDateTime.now());
            // The new bid is the only one flagged as winning. Earlier bids in the in-memory list
            // are cleared below.
            bid.setWinning(true);

            List<Bid> auctionBidList = auctionBids.get(auctionId);
            // The list is missing for auctions reloaded from the database. The bid is then saved
            // but not kept in memory.
            if (auctionBidList != null) {
                auctionBidList.forEach(b -> b.setWinning(false));
                auctionBidList.add(bid);
            }

            plugin.getDatabaseManager().saveBid(bid);
            plugin.getDatabaseManager().updateListing(auction);

            plugin.getLanguageManager().send(bidder, "auction.bid-placed");
            Player seller = plugin.getServer().getPlayer(auction.getSellerId());
            if (seller != null) {
                plugin.getLanguageManager().send(seller, "ext.auction.someone-bid", "bidder", bidder.getName(), "amount",
                    plugin.getEconomyManager().formatMoney(bidAmount));
            }

            return true;
        }
    }

    /**
     * Unsold, unexpired listings of both kinds, newest first by listed time. The list is a fresh
     * copy on each call.
     */
    public List<MarketItem> getActiveListings() {
        return listings.values().stream()
            .filter(item -> !item.isSold() && !item.isExpired())
            .sorted(Comparator.comparing(MarketItem::getListedTime).reversed())
            .collect(Collectors.toList());
    }

    /**
     * Includes expired listings that are still unsold, unlike getPlayerActiveListings.
     */
    public List<MarketItem> getPlayerListings(UUID playerId) {
        List<String> ids = playerListings.get(playerId);
        if (ids == null) return new ArrayList<>();

        return ids.stream()
            .map(listings::get)
            .filter(Objects::nonNull)
            .filter(item -> !item.isSold())
            .collect(Collectors.toList());
    }

    /**
     * Only listings that have expired and were never sold.
     */
    public List<MarketItem> getExpiredListings(UUID playerId) {
        List<String> ids = playerListings.get(playerId);
        if (ids == null) return new ArrayList<>();

        return ids.stream()
            .map(listings::get)
            .filter(Objects::nonNull)
            .filter(item -> !item.isSold() && item.isExpired())
            .collect(Collectors.toList());
    }

    /**
     * Rebuilds both maps from the database. Rows already marked sold are deleted in a single batch
     * call rather than loaded. auctionBids is left as it is.
     */
    public void loadListings() {
        listings.clear();
        playerListings.clear();

        List<MarketItem> savedListings = plugin.getDatabaseManager().loadAllListings();

        List<String> toDelete = new ArrayList<>();

        for (MarketItem item : savedListings) {
            if (item.isSold()) {
                toDelete.add(item.getId());
            } else {
                listings.put(item.getId(), item);
                playerListings.computeIfAbsent(item.getSellerId(), k -> new ArrayList<>()).add(item.getId());
            }
        }

        if (!toDelete.isEmpty()) {
            plugin.getDatabaseManager().deleteListings(toDelete);
        }
    }

    /**
     * Moves expired fixed-price listings into their sellers' collection boxes. Auctions are
     * settled by processEndedAuctions instead. Each seller's batch is written in one database
     * transaction, and memory changes only after that transaction succeeds, so a failed seller is
     * retried on the next run.
     */
    public synchronized void cleanupExpiredListings() {
        List<MarketItem> expiredItems = listings.values().stream()
            .filter(item -> !item.isSold() && item.isExpired() && !item.isAuction())
            .collect(Collectors.toList());

        if (expiredItems.isEmpty()) return;

        Map<UUID, List<MarketItem>> expiredByPlayer = new HashMap<>();
        // Guards against handling the same ID twice. Its size also feeds the count in the final
        // log line.
        Set<String> processedListingIds = new HashSet<>();

        for (MarketItem item : expiredItems) {
            if (processedListingIds.contains(item.getId())) {
                plugin.getLogger().warning("Skipping duplicate listing ID during cleanup: " + item.getId());
                continue;
            }

            // Rechecked because a listing can be sold between the stream filter and this loop.
            if (item.isSold()) {
                continue;
            }

            expiredByPlayer.computeIfAbsent(item.getSellerId(), k -> new ArrayList<>()).add(item);
            processedListingIds.add(item.getId());
        }

        for (Map.Entry<UUID, List<MarketItem>> entry : expiredByPlayer.entrySet()) {
            UUID sellerId = entry.getKey();
            List<MarketItem> playerExpiredItems = entry.getValue();

            List<String> listingIds = new ArrayList<>();
            List<CollectableItem> collectionItems = new ArrayList<>();

            for (MarketItem item : playerExpiredItems) {
                if (item.isSold()) continue;

                listingIds.add(item.getId());
                // The collection entry carries the listing's price along with the stack.
                CollectableItem collectableItem = new CollectableItem(
                    sellerId,
                    item.getItemStack(),
                    CollectableItem.CollectionType.EXPIRED_LISTING,
                    item.getPrice()
                );
                collectionItems.add(collectableItem);
            }

            if (listingIds.isEmpty()) continue;

            // The IDs and the collection entries go to the database together. On failure, the
            // listings stay in memory and in the database.
            boolean success = plugin.getDatabaseManager().processExpiredListingsTransaction(listingIds, collectionItems);

            if (success) {
                for (CollectableItem ci : collectionItems) {
                    // The transaction call already received these entries, so here they are only
                    // added to the in-memory collection.
                    plugin.getCollectionManager().addItemDirectToMemory(sellerId, ci);
                }

                Player seller = plugin.getServer().getPlayer(sellerId);
                // Notifications go only to an online seller, but the listings are removed either
                // way.
                for (MarketItem item : playerExpiredItems) {
                    if (seller != null) plugin.getNotificationManager().notifyListingExpired(seller, ItemUtils.getItemName(item.getItemStack()));
                    listings.remove(item.getId());
                    playerListings.computeIfPresent(sellerId, (k, list) -> {
                        list.remove(item.getId());
                        return list.isEmpty() ? null : list;
                    });
                }

                plugin.getCacheManager().invalidatePlayerCache(sellerId);
            } else {
                plugin.getLogger().severe("Failed to process expired listings transaction for player " + sellerId);
            }
        }

        plugin.getCacheManager().invalidateListingCache();

        // The first count includes listings whose seller transaction failed.
        plugin.getLogger().info("Cleaned up " + processedListingIds.size() + " expired listings for " + expiredByPlayer.size() + " players");
    }

    /**
     * Settles each expired, unsold auction. With a winner: the listing is marked sold, the seller
     * is paid the final bid minus tax, the item goes to the winner's collection box, and a trade
     * record is saved. Without bids: the item goes back to the seller's collection box and the
     * database row is deleted. Both cases remove the auction from the in-memory maps.
     */
    public synchronized void processEndedAuctions() {
        List<MarketItem> endedAuctions = listings.values().stream()
            .filter(item -> item.isAuction() && !item.isSold() && item.isExpired())
            .collect(Collectors.toList());

        if (endedAuctions.isEmpty()) return;
        Set<String> processedIds = new HashSet<>();

        for (MarketItem auction : endedAuctions) {
            if (processedIds.contains(auction.getId()) || auction.isSold()) {
                continue;
            }
            processedIds.add(auction.getId());

            if (auction.getHighestBidderId() != null) {
                UUID winnerId = auction.getHighestBidderId();
                Player winner = plugin.getServer().getPlayer(winnerId);

                // Marked sold and saved before the seller is paid. The row is updated rather than
                // deleted, and loadListings later drops sold rows.
                auction.markAsSold(winnerId, auction.getHighestBidderName());
                plugin.getDatabaseManager().updateListing(auction);

                double finalPrice = auction.getCurrentBid();
                // The rate comes from player-shops.shop-tax-percentage, default 2. For example, a
                // final bid of 1000 gives a tax of 20 and pays the seller 980. The winner's money
                // was already taken in placeBid, so nothing is withdrawn here.
                double tax = finalPrice * (plugin.getConfig().getDouble("player-shops.shop-tax-percentage", 2.0) / 100.0);
                double sellerEarnings = finalPrice - tax;
                plugin.getCacheManager().getPlaceholderData().addTaxCollected(tax);
                plugin.getEconomyManager().depositPlayer(auction.getSellerId(), sellerEarnings);
                Player seller = plugin.getServer().getPlayer(auction.getSellerId());
                if (seller != null) {
                    plugin.getLanguageManager().send(seller, "ext.auction.auction-ended-winner",
                        "item", ItemUtils.getItemName(auction.getItemStack()),
                        "winner", auction.getHighestBidderName(),
                        "amount", plugin.getEconomyManager().formatMoney(finalPrice));
                    plugin.getLanguageManager().send(seller, "ext.auction.received-after-tax",
                        "amount", plugin.getEconomyManager().formatMoney(sellerEarnings));
                }

                // The won item always goes to the collection box, even when the winner is online.
                plugin.getCollectionManager().addItem(winnerId, auction.getItemStack(), CollectableItem.CollectionType.AUCTION_WON, finalPrice);
                plugin.getCacheManager().invalidatePlayerCache(winnerId);
                plugin.getCacheManager().invalidatePlayerCache(auction.getSellerId());


                if (winner != null) {
                    plugin.getLanguageManager().send(winner, "ext.auction.auction-won-banner",
                        "item", ItemUtils.getItemName(auction.getItemStack()),
                        "amount", plugin.getEconomyManager().formatMoney(finalPrice));
                    plugin.getLanguageManager().send(winner, "ext.auction.use-collect-claim");
                    plugin.getNotificationManager().notifyAuctionWin(winner, ItemUtils.getItemName(auction.getItemStack()), finalPrice);
                }

                // The record uses the final bid as its price and the stack's amount as its
                // quantity.
                TradeHistory tradeRecord = new TradeHistory(
                    UUID.randomUUID().toString(),
                    auction.getSellerId(),
                    auction.getSellerName(),
                    winnerId,
                    auction.getHighestBidderName(),
                    auction.getItemStack(),
                    auction.getSerializedItem(),
                    finalPrice,
                    auction.getItemStack().getAmount(),
                    LocalDateTime.now(),
                    TradeHistory.TradeType.AUCTION
                );
                plugin.getDatabaseManager().saveTradeHistory(tradeRecord);

                // The webhook needs the winner as an online Player, so an offline winner's sale is
                // not announced.
                if (plugin.getDiscordWebhookManager() != null && winner != null) {
                    plugin.getDiscordWebhookManager().sendAuctionSaleNotification(auction, winner);
                }

            } else {
                // The starting bid is recorded as the value of the returned item.
                plugin.getCollectionManager().addItem(auction.getSellerId(), auction.getItemStack(), CollectableItem.CollectionType.EXPIRED_LISTING, auction.getStartingBid());
                plugin.getDatabaseManager().deleteListing(auction.getId());

                Player seller = plugin.getServer().getPlayer(auction.getSellerId());
                if (seller != null) {
                    plugin.getLanguageManager().send(seller, "ext.auction.auction-no-bids", "item", ItemUtils.getItemName(auction.getItemStack()));
                    plugin.getLanguageManager().send(seller, "ext.auction.use-collect-retrieve");
                }
            }
            // Runs for both outcomes, so an ended auction never stays in memory after this loop.
            listings.remove(auction.getId());
            playerListings.computeIfPresent(auction.getSellerId(), (k, list) -> {
                list.remove(auction.getId());
                return list.isEmpty() ? null : list;
            });
            auctionBids.remove(auction.getId());

            plugin.getCacheManager().invalidatePlayerCache(auction.getSellerId());


        }
        plugin.getCacheManager().invalidateListingCache();
    }

    public void debugListings() {
    }

    /**
     * Writes each unsold listing back to the database. Sold listings are left as they are.
     */
    public void saveListings() {
        for (MarketItem item : listings.values()) {
            if (!item.isSold()) {
                plugin.getDatabaseManager().saveListing(item);
            }
        }
    }

    /**
     * Keys are UUID strings from UUID.randomUUID in every creation path, so converting the
     * argument to a string finds the same entry.
     */
    public MarketItem getListingById(UUID listingId) {
        return listings.get(listingId.toString());
    }
    public MarketItem getListing(String listingId) {
        return listings.get(listingId);
    }

    /**
     * Removes a listing without holding the listings lock. Any held bid is refunded, and the
     * stored item is deleted along with the row.
     */
    public void removeListingAdmin(UUID listingId) {
        String id = listingId.toString();
        MarketItem item = listings.get(id);

        if (item != null) {
            UUID sellerId = item.getSellerId();
            listings.remove(id);
            refundHeldBid(item);

            // The seller's list may be left empty here. Readers treat an empty list the same as a
            // missing one.
            List<String> sellerListingIds = playerListings.get(sellerId);
            if (sellerListingIds != null) {
                sellerListingIds.remove(id);
            }

            plugin.getDatabaseManager().deleteListing(id);
            plugin.getCacheManager().invalidatePlayerCache(sellerId);
            plugin.getCacheManager().invalidateListingCache();
        }
    }

    /**
     * Iterates a copy of the ID list, since the seller's entry is removed afterwards. Every ID is
     * deleted from the database, even one no longer in memory.
     */
    public void removeAllPlayerListings(UUID playerId) {
        List<String> ids = playerListings.get(playerId);
        if (ids != null) {
            for (String id : new ArrayList<>(ids)) {
                MarketItem item = listings.remove(id);
                if (item != null) refundHeldBid(item);
                plugin.getDatabaseManager().deleteListing(id);
            }
            playerListings.remove(playerId);
            plugin.getCacheManager().invalidatePlayerCache(playerId);
            plugin.getCacheManager().invalidateListingCache();
        }
    }

    /**
     * Marks the listing expired and saves it. The next cleanup or auction-settlement run then
     * handles it like any other expired listing.
     */
    public void expireListingAdmin(UUID listingId) {
        MarketItem item = listings.get(listingId.toString());
        if (item != null) {
            item.expire();
            plugin.getDatabaseManager().saveListing(item);
        }
    }

    /**
     * The new price bypasses the range and fee checks applied when a listing is created.
     */
    public void updateListingPrice(UUID listingId, double newPrice) {
        MarketItem item = listings.get(listingId.toString());
        if (item != null) {
            item.setPrice(newPrice);
            plugin.getDatabaseManager().saveListing(item);
        }
    }

    /**
     * Counts the player's unsold listings still in the listings map. Expired listings not yet
     * cleaned up are included.
     */
    public int getPlayerListingCount(UUID playerId) {
        List<String> ids = playerListings.get(playerId);
        if (ids == null) return 0;

        // Counting returns a long, which is narrowed to int.
        return (int) ids.stream()
            .map(listings::get)
            .filter(Objects::nonNull)
            .filter(item -> !item.isSold())
            .count();
    }



    /**
     * Unsold listings that have not yet expired, in the order their IDs were added.
     */
    public List<MarketItem> getPlayerActiveListings(UUID playerId) {
        List<String> ids = playerListings.get(playerId);
        if (ids == null) return new ArrayList<>();

        return ids.stream()
            .map(listings::get)
            .filter(Objects::nonNull)
            .filter(item -> !item.isSold() && !item.isExpired())
            .collect(Collectors.toList());
    }
    /**
     * A snapshot copy that includes sold and expired listings.
     */
    public List<MarketItem> getAllListings() {
        return new ArrayList<>(listings.values());
    }
}
