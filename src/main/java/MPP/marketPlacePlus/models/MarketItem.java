package MPP.marketPlacePlus.models;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * A listing in the auction house: a fixed-price sale, or a timed auction once enableAuction is
 * called. The current bid stays 0 until the first bid, and each bid also becomes the price.
 */
public class MarketItem {
    private final String id;
    private final UUID sellerId;
    private final String sellerName;
    private final ItemStack itemStack;
    private double price;
    private final LocalDateTime listedTime;
    private LocalDateTime expiryTime;
    private final String category;
    private final String serializedItem;

    private boolean auction;
    private double startingBid;
    private double bidIncrement;
    private double currentBid;
    private UUID highestBidderId;
    private String highestBidderName;
    private int totalBids;
    private final Set<UUID> bidders = new LinkedHashSet<>();

    private boolean sold;
    private UUID buyerId;
    private String buyerName;

    public MarketItem(String id, UUID sellerId, String sellerName, ItemStack itemStack, double price,
                      LocalDateTime listedTime, LocalDateTime expiryTime, String category,
                      String serializedItem) {
        this.id = id;
        this.sellerId = sellerId;
        this.sellerName = sellerName;
        this.itemStack = itemStack;
        this.price = price;
        this.listedTime = listedTime;
        this.expiryTime = expiryTime;
        this.category = category != null ? category : "MISC";
        this.serializedItem = serializedItem;
    }

    // Getters
    public String getId() { return id; }
    public UUID getIdAsUUID() { return UUID.fromString(id); }
    public UUID getSellerId() { return sellerId; }
    public String getSellerName() { return sellerName; }
    public ItemStack getItemStack() { return itemStack; }
    public double getPrice() { return price; }
    public LocalDateTime getListedTime() { return listedTime; }
    public LocalDateTime getExpiryTime() { return expiryTime; }
    public String getCategory() { return category; }
    public String getSerializedItem() { return serializedItem; }
    public boolean isAuction() { return auction; }
    public double getStartingBid() { return startingBid; }
    public double getBidIncrement() { return bidIncrement; }
    public double getCurrentBid() { return currentBid; }
    public UUID getHighestBidderId() { return highestBidderId; }
    public String getHighestBidderName() { return highestBidderName; }
    public int getTotalBids() { return totalBids; }
    /**
     * Every player who has bid, each once, in the order of their first bid.
     */
    public Set<UUID> getBidders() { return bidders; }
    public boolean isSold() { return sold; }
    public UUID getBuyerId() { return buyerId; }
    public String getBuyerName() { return buyerName; }

    public void setPrice(double price) { this.price = price; }

    /**
     * Turns the listing into an auction. The current bid is left at 0 until someone bids.
     */
    public void enableAuction(double startingBid, double bidIncrement) {
        this.auction = true;
        this.startingBid = startingBid;
        this.bidIncrement = bidIncrement;
    }

    /**
     * The least the next bid may be: the starting bid while there is no bid, otherwise the current
     * bid plus the increment.
     */
    public double getMinimumBid() {
        return currentBid > 0 ? currentBid + bidIncrement : startingBid;
    }

    /**
     * Records a bid as the new highest. The caller has already checked it against getMinimumBid.
     */
    public void placeBid(UUID bidderId, String bidderName, double amount) {
        this.currentBid = amount;
        this.price = amount;
        this.highestBidderId = bidderId;
        this.highestBidderName = bidderName;
        this.totalBids++;
        this.bidders.add(bidderId);
    }

    /**
     * Puts back the bid state of a stored auction as it was saved.
     */
    public void restoreBidState(double currentBid, UUID highestBidderId, String highestBidderName,
                                int totalBids, Collection<UUID> bidders) {
        this.currentBid = currentBid;
        this.highestBidderId = highestBidderId;
        this.highestBidderName = highestBidderName;
        this.totalBids = totalBids;
        this.bidders.clear();
        if (bidders != null) {
            this.bidders.addAll(bidders);
        }
    }

    /**
     * Marks the listing sold to the buyer. A null buyer clears the sale, so the listing can be
     * bought again.
     */
    public void markAsSold(UUID buyerId, String buyerName) {
        this.sold = buyerId != null;
        this.buyerId = buyerId;
        this.buyerName = buyerId != null ? buyerName : null;
    }

    /**
     * Expired from the expiry instant on.
     */
    public boolean isExpired() {
        return !LocalDateTime.now().isBefore(expiryTime);
    }

    /**
     * Ends the listing now by moving its expiry time to the present, so a save keeps it expired.
     */
    public void expire() {
        this.expiryTime = LocalDateTime.now();
    }
}
