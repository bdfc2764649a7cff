package MPP.marketPlacePlus.models;

import java.time.LocalDateTime;
import java.util.UUID;

/**
 * A paid advert for a shop, shown from its start time until its end time.
 */
public class ShopAdvertisement {
    private final String shopId;
    private final UUID ownerId;
    private final String shopName;
    private final String message;
    private final LocalDateTime startTime;
    private final LocalDateTime endTime;
    private final double cost;

    public ShopAdvertisement(String shopId, UUID ownerId, String shopName, String message,
                             LocalDateTime startTime, LocalDateTime endTime, double cost) {
        this.shopId = shopId;
        this.ownerId = ownerId;
        this.shopName = shopName;
        this.message = message;
        this.startTime = startTime;
        this.endTime = endTime;
        this.cost = cost;
    }

    // Getters
    public String getShopId() { return shopId; }
    public UUID getOwnerId() { return ownerId; }
    public String getShopName() { return shopName; }
    public String getMessage() { return message; }
    public LocalDateTime getStartTime() { return startTime; }
    public LocalDateTime getEndTime() { return endTime; }
    public double getCost() { return cost; }

    /**
     * Active from the start time on, up to but not including the end time.
     */
    public boolean isActive() {
        LocalDateTime now = LocalDateTime.now();
        return !now.isBefore(startTime) && now.isBefore(endTime);
    }
}
