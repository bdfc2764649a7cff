/*
 * Holds one item that waits for a player to collect it, with the reason it waits, a price, and an
 * added and expiry time. The short constructor stamps a random id and a 30-day window starting
 * now, while the long one takes every value as given. isExpired and getDaysUntilExpiry compare
 * expiryTime with the clock at each call, so their answers change over time without the object
 * changing.
 */
package MPP.marketPlacePlus.models;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public class CollectableItem {
    private final UUID id;
    private final UUID playerId;
    private final ItemStack itemStack;
    private final CollectionType type;
    private final double price;
    private final LocalDateTime addedTime;
    private final LocalDateTime expiryTime;

    public enum CollectionType {
        EXPIRED_LISTING,   // Expired auction/shop listing
        SOLD_ITEM,         // Item sold successfully
        AUCTION_WON,       // Won an auction
        OUTBID_RETURN,     // Outbid in auction, item returned
        CANCELLED_LISTING, // Player cancelled their listing
        SHOP_RETURN,       // Shop item returned
        SHOP_REMOVED       // Shop item removed by admin
    }

    public CollectableItem(UUID playerId, ItemStack itemStack, CollectionType type, double price) {
        this.id = UUID.randomUUID();
        this.playerId = playerId;
        this.itemStack = itemStack;
        this.type = type;
        this.price = price;
        this.addedTime = LocalDateTime.now();
        this.expiryTime = addedTime.plusDays(30); // Items expire after 30 days
    }

    /**
     * Nothing checks that expiryTime follows addedTime, and each value is stored exactly as
     * passed.
     */
    public CollectableItem(UUID id, UUID playerId, ItemStack itemStack, CollectionType type,
                           double price, LocalDateTime addedTime, LocalDateTime expiryTime) {
        this.id = id;
        this.playerId = playerId;
        this.itemStack = itemStack;
        this.type = type;
        this.price = price;
        this.addedTime = addedTime;
        this.expiryTime = expiryTime;
    }

    public UUID getId() { return id; }
    public UUID getPlayerId() { return playerId; }
    public ItemStack getItemStack() { return itemStack; }
    public CollectionType getType() { return type; }
    public double getPrice() { return price; }
    public LocalDateTime getAddedTime() { return addedTime; }
    public LocalDateTime getExpiryTime() { return expiryTime; }

    public boolean isExpired() {
        return LocalDateTime.now().isAfter(expiryTime);
    }

    public String getFormattedTime() {
        // The pattern has no year, so an entry added on 3 March at 14:05 shows as 03/03 14:05
        // whatever the year.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd HH:mm");
        return addedTime.format(formatter);
    }

    /**
     * toDays truncates toward zero, so 29 days 23 hours left gives 29, and 12 hours past expiry
     * gives 0. A result of 0 therefore does not mean the item has expired; isExpired answers that.
     */
    public long getDaysUntilExpiry() {
        return Duration.between(LocalDateTime.now(), expiryTime).toDays();
    }
}
