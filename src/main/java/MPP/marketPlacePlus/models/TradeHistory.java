/*
 * Records one completed trade: the seller, the buyer, the item both as an ItemStack and as a
 * serialized string, the total price, the quantity, the time and the trade channel. All fields are
 * final and are set only by the single constructor. getFormattedMessage turns a record into a
 * coloured chat line with a relative time.
 */
package MPP.marketPlacePlus.models;

import MPP.marketPlacePlus.utils.ItemUtils;
import MPP.marketPlacePlus.utils.TimeUtils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public class TradeHistory {
    private final String id;
    private final UUID sellerId;
    private final String sellerName;
    private final UUID buyerId;
    private final String buyerName;
    private final ItemStack item;
    /**
     * Stored beside item, with no check that the two describe the same stack.
     */
    private final String serializedItem;
    private final double price;
    private final int quantity;
    private final LocalDateTime tradeTime;
    private final TradeType type;

    public enum TradeType {
        AUCTION_HOUSE,
        PLAYER_SHOP,
        DIRECT_TRADE,
        AUCTION
    }

    public TradeHistory(String id, UUID sellerId, String sellerName, UUID buyerId, String buyerName,
                        ItemStack item, String serializedItem, double price, int quantity,
                        LocalDateTime tradeTime, TradeType type) {
        this.id = id;
        this.sellerId = sellerId;
        this.sellerName = sellerName;
        this.buyerId = buyerId;
        this.buyerName = buyerName;
        this.item = item;
        this.serializedItem = serializedItem;
        this.price = price;
        this.quantity = quantity;
        this.tradeTime = tradeTime;
        this.type = type;
    }

    /**
     * price is the total for the whole quantity, so 100.0 for 4 items gives 25.0. With a quantity
     * of 0 the double division yields infinity or NaN instead of throwing.
     */
    public double getPricePerItem() {
        return price / quantity;
    }

    // Getters
    public String getId() { return id; }
    public UUID getSellerId() { return sellerId; }
    public String getSellerName() { return sellerName; }
    public UUID getBuyerId() { return buyerId; }
    public String getBuyerName() { return buyerName; }
    public ItemStack getItem() { return item; }
    public String getSerializedItem() { return serializedItem; }
    public double getPrice() { return price; }
    public int getQuantity() { return quantity; }
    public LocalDateTime getTradeTime() { return tradeTime; }
    public TradeType getType() { return type; }

    public String getFormattedMessage() {
        String itemName = ItemUtils.getItemName(item);
        // Underscores become spaces, so PLAYER_SHOP prints as PLAYER SHOP.
        String typeStr = type.name().replace("_", " ");
        // Elapsed milliseconds since the trade, found by reading tradeTime in the system default
        // time zone.
        long timeAgo = System.currentTimeMillis() -
                tradeTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

        // The § sequences are Minecraft colour codes, and %.2f prints the total price, not the
        // per-item price, to two decimals.
        return String.format("§7%s §e%s §7x%d to §e%s §7for §a$%.2f §7(%s) §8- %s",
                sellerName, itemName, quantity, buyerName, price, typeStr,
                TimeUtils.formatTime(timeAgo));
    }
}
