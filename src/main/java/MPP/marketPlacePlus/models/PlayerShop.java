package MPP.marketPlacePlus.models;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * A player's shop: its owner, name and statistics, and up to 27 item listings keyed by shop slot.
 */
public class PlayerShop {
    private final String id;
    private final UUID ownerId;
    private final String ownerName;
    private String shopName;
    private String description;
    private final LocalDateTime createdTime;
    private double totalEarnings;
    private int visitCount;
    private boolean active;
    private double averageRating;
    private int totalRatings;
    private Location location;
    private Location chestLocation;
    /**
     * Sorted by slot and safe to read while a save runs on another thread.
     */
    private final ConcurrentSkipListMap<Integer, ShopItem> items;

    /**
     * One listing: the item, its unit price and the units in stock. A price of 0 means the owner has
     * not set a price yet, so the item is not for sale.
     */
    public static class ShopItem {
        private final ItemStack item;
        private double price;
        private int stock;

        public ShopItem(ItemStack item, double price, int stock) {
            this.item = item;
            this.price = price;
            this.stock = stock;
        }

        public ItemStack getItem() { return item; }
        public double getPrice() { return price; }
        public int getStock() { return stock; }
        public void setPrice(double price) { this.price = price; }
        public void setStock(int stock) { this.stock = stock; }

        /**
         * New listings start at price 0, which keeps them off sale until a price is set.
         */
        public boolean isListed() {
            return price > 0;
        }
    }

    /**
     * A new shop is active, has no items, earnings, visits or ratings, and no location. A null
     * description becomes "".
     */
    public PlayerShop(String id, UUID ownerId, String ownerName, String shopName, String description,
                      LocalDateTime createdTime) {
        this.id = id;
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        this.shopName = shopName;
        this.description = description != null ? description : "";
        this.createdTime = createdTime;
        this.active = true;
        this.items = new ConcurrentSkipListMap<>();
    }

    // Getters
    public String getId() { return id; }
    public UUID getIdAsUUID() { return UUID.fromString(id); }
    public UUID getOwnerId() { return ownerId; }
    public String getOwnerName() { return ownerName; }
    public String getShopName() { return shopName; }
    public String getDescription() { return description; }
    public LocalDateTime getCreatedTime() { return createdTime; }
    public double getTotalEarnings() { return totalEarnings; }
    public int getVisitCount() { return visitCount; }
    public boolean isActive() { return active; }
    public double getAverageRating() { return averageRating; }
    public int getTotalRatings() { return totalRatings; }
    public Location getLocation() { return location; }
    public Location getChestLocation() { return chestLocation; }
    public Map<Integer, ShopItem> getItems() { return items; }

    // Setters
    public void setShopName(String shopName) { this.shopName = shopName; }
    public void setDescription(String description) { this.description = description != null ? description : ""; }
    public void setTotalEarnings(double totalEarnings) { this.totalEarnings = totalEarnings; }
    public void setVisitCount(int visitCount) { this.visitCount = visitCount; }
    public void setActive(boolean active) { this.active = active; }
    public void setAverageRating(double averageRating) { this.averageRating = averageRating; }
    public void setTotalRatings(int totalRatings) { this.totalRatings = totalRatings; }
    public void setLocation(Location location) { this.location = location; }
    public void setChestLocation(Location chestLocation) { this.chestLocation = chestLocation; }

    public void incrementVisitCount() {
        visitCount++;
    }

    /**
     * Puts a listing in the slot, replacing whatever was there. The stack is stored as a copy with
     * its amount unchanged; stock is kept separately.
     */
    public void addItem(int slot, ItemStack item, double price, int stock) {
        items.put(slot, new ShopItem(item.clone(), price, stock));
    }

    public void removeItem(int slot) {
        items.remove(slot);
    }

    /**
     * Adds units to the slot's stock. Does nothing for an empty slot.
     */
    public void restockItem(int slot, int amount) {
        ShopItem shopItem = items.get(slot);
        if (shopItem != null) {
            shopItem.setStock(shopItem.getStock() + amount);
        }
    }

    /**
     * Takes amount units from the slot's stock and returns true, or returns false and changes
     * nothing when the slot is empty or holds fewer units. Money and earnings are left to the
     * caller.
     */
    public boolean purchaseItem(int slot, int amount) {
        ShopItem shopItem = items.get(slot);
        if (shopItem == null || amount <= 0 || shopItem.getStock() < amount) {
            return false;
        }
        shopItem.setStock(shopItem.getStock() - amount);
        return true;
    }

    /**
     * Copies of the listed items by slot, each with its amount set to the stock.
     */
    public Map<Integer, ItemStack> getItemsAsItemStacks() {
        Map<Integer, ItemStack> result = new TreeMap<>();
        for (Map.Entry<Integer, ShopItem> entry : items.entrySet()) {
            ItemStack copy = entry.getValue().getItem().clone();
            copy.setAmount(entry.getValue().getStock());
            result.put(entry.getKey(), copy);
        }
        return result;
    }

    /**
     * The unit price in the slot, or 0 for an empty slot.
     */
    public double getItemPrice(int slot) {
        ShopItem shopItem = items.get(slot);
        return shopItem != null ? shopItem.getPrice() : 0;
    }

    public void setItemPrice(int slot, double price) {
        ShopItem shopItem = items.get(slot);
        if (shopItem != null) {
            shopItem.setPrice(price);
        }
    }

    /**
     * The material of the item in the lowest slot, or null for a shop with no items.
     */
    public Material getIcon() {
        Map.Entry<Integer, ShopItem> first = items.firstEntry();
        return first != null ? first.getValue().getItem().getType() : null;
    }

    /**
     * "world (x, y, z)" in block coordinates, or "Not set" without a location.
     */
    public String getLocationString() {
        if (location == null) {
            return "Not set";
        }
        String world = location.getWorld() != null ? location.getWorld().getName() : "unknown";
        return String.format("%s (%d, %d, %d)", world, location.getBlockX(), location.getBlockY(),
                location.getBlockZ());
    }

    /**
     * Stars rounded to the nearest whole star, the average to one decimal and the rating count.
     */
    public String getFormattedRating() {
        if (totalRatings <= 0) {
            return "§7No ratings";
        }
        int stars = (int) Math.max(0, Math.min(5, Math.round(averageRating)));
        return "§6" + "★".repeat(stars) + "§8" + "☆".repeat(5 - stars)
                + String.format(" §e%.1f §7(%d)", averageRating, totalRatings);
    }
}
