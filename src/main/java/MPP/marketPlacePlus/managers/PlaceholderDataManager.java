/*
 * Keeps market statistics and leaderboards in memory for placeholder lookups. They are recomputed
 * from the auction manager's listings and the shop manager's shops whenever updateCacheData runs.
 * Getters only return the last computed values, so they stay stale until the next update. Tax
 * totals are separate counters that grow only through the add methods; the update never touches
 * them.
 */
package MPP.marketPlacePlus.managers;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.models.MarketItem;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Manager for placeholder data caching and computation
 */
public class PlaceholderDataManager {
    
    private final MarketPlacePlus plugin;
    
    // Caches
    private final Map<UUID, Double> playerTaxSaved = new ConcurrentHashMap<>();
    private double totalMarketVolume = 0;
    private double averageItemPrice = 0;
    private double totalTaxCollected = 0;
    /**
     * Holds a material name, or None when no listing from the last day was found.
     */
    private String trendingItem = "None";
    
    // Leaderboard caches
    private List<UUID> topSellers = new ArrayList<>();
    private List<UUID> topBuyers = new ArrayList<>();
    private List<UUID> topEarners = new ArrayList<>();
    private List<UUID> topAuctioneers = new ArrayList<>();
    private List<UUID> topTraders = new ArrayList<>();
    
    public PlaceholderDataManager(MarketPlacePlus plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Update all cached placeholder data
     */
    public void updateCacheData() {
        // Each step reads the listings again; the order does not matter, because no step uses
        // another step's result.
        calculateMarketVolume();
        calculateAveragePrice();
        updateTopLists();
        updateTrendingItem();
    }
    
    private void calculateMarketVolume() {
        // Sold auction listings
        totalMarketVolume = plugin.getAuctionManager().getAllListings().stream()
            .filter(item -> item.isSold())
            .mapToDouble(MarketItem::getPrice)
            .sum();
        
        // Add shop earnings
        totalMarketVolume += plugin.getShopManager().getAllShops().stream()
            .mapToDouble(shop -> shop.getTotalEarnings())
            .sum();
    }
    
    private void calculateAveragePrice() {
        List<MarketItem> activeItems = plugin.getAuctionManager().getAllListings().stream()
            .filter(item -> !item.isSold() && !item.isExpired())
            .collect(Collectors.toList());
        
        // With no active listings, the previous average is kept rather than reset; prices 10, 20
        // and 30 give 20.
        if (!activeItems.isEmpty()) {
            averageItemPrice = activeItems.stream()
                .mapToDouble(MarketItem::getPrice)
                .average()
                .orElse(0);
        }
    }
    
    private void updateTopLists() {
        Map<UUID, Double> earningsMap = new HashMap<>();
        Map<UUID, Integer> salesMap = new HashMap<>();
        Map<UUID, Integer> purchasesMap = new HashMap<>();
        Map<UUID, Integer> auctionMap = new HashMap<>();
        
        // Calculate from auction listings
        for (MarketItem item : plugin.getAuctionManager().getAllListings()) {
            UUID sellerId = item.getSellerId();
            
            // Only sold listings feed earnings, sales and purchases, while the auction count
            // includes every auction listing, sold or not.
            if (item.isSold()) {
                earningsMap.merge(sellerId, item.getPrice(), Double::sum);
                salesMap.merge(sellerId, 1, Integer::sum);
                
                // A sale with no recorded buyer still counts for the seller, but for no buyer.
                if (item.getBuyerId() != null) {
                    purchasesMap.merge(item.getBuyerId(), 1, Integer::sum);
                }
            }
            
            if (item.isAuction()) {
                auctionMap.merge(sellerId, 1, Integer::sum);
            }
        }
        
        // Sort and limit to top 10
        topSellers = salesMap.entrySet().stream()
            .sorted(Map.Entry.<UUID, Integer>comparingByValue().reversed())
            .limit(10)
            .map(Map.Entry::getKey)
            .collect(Collectors.toList());
        
        topBuyers = purchasesMap.entrySet().stream()
            .sorted(Map.Entry.<UUID, Integer>comparingByValue().reversed())
            .limit(10)
            .map(Map.Entry::getKey)
            .collect(Collectors.toList());
        
        topEarners = earningsMap.entrySet().stream()
            .sorted(Map.Entry.<UUID, Double>comparingByValue().reversed())
            .limit(10)
            .map(Map.Entry::getKey)
            .collect(Collectors.toList());
        
        topAuctioneers = auctionMap.entrySet().stream()
            .sorted(Map.Entry.<UUID, Integer>comparingByValue().reversed())
            .limit(10)
            .map(Map.Entry::getKey)
            .collect(Collectors.toList());
        
        // For traders, combine buyers and sellers
        topTraders = new ArrayList<>();
        Map<UUID, Integer> tradeCount = new HashMap<>();
        // A player's trades are sales plus purchases, so 3 sales and 2 purchases score 5.
        salesMap.forEach((uuid, count) -> tradeCount.merge(uuid, count, Integer::sum));
        purchasesMap.forEach((uuid, count) -> tradeCount.merge(uuid, count, Integer::sum));
        
        topTraders = tradeCount.entrySet().stream()
            .sorted(Map.Entry.<UUID, Integer>comparingByValue().reversed())
            .limit(10)
            .map(Map.Entry::getKey)
            .collect(Collectors.toList());
    }
    
    private void updateTrendingItem() {
        // Find the item type with the most listed amount in the last day
        Map<String, Integer> itemCounts = new HashMap<>();
        LocalDateTime cutoff = LocalDateTime.now().minusDays(1);
        
        plugin.getAuctionManager().getAllListings().stream()
            .filter(item -> item.getListedTime().isAfter(cutoff))
            .forEach(item -> {
                String itemType = item.getItemStack().getType().name();
                itemCounts.merge(itemType, item.getItemStack().getAmount(), Integer::sum);
            });
        
        // Ties between equal totals are settled by HashMap iteration order.
        trendingItem = itemCounts.entrySet().stream()
            .max(Map.Entry.comparingByValue())
            .map(Map.Entry::getKey)
            .orElse("None");
    }
    
    // Getters for cached data
    public double getTotalMarketVolume() { return totalMarketVolume; }
    public double getAverageItemPrice() { return averageItemPrice; }
    public String getTrendingItem() { return trendingItem; }
    public double getTotalTaxCollected() { return totalTaxCollected; }
    
    public void addTaxCollected(double amount) {
        // Kept in memory only; the total starts at 0 with each new manager.
        totalTaxCollected += amount;
    }
    
    /**
     * Copies are returned so callers cannot change the cached lists.
     */
    public List<UUID> getTopSellers() { return new ArrayList<>(topSellers); }
    public List<UUID> getTopBuyers() { return new ArrayList<>(topBuyers); }
    public List<UUID> getTopEarners() { return new ArrayList<>(topEarners); }
    public List<UUID> getTopAuctioneers() { return new ArrayList<>(topAuctioneers); }
    public List<UUID> getTopTraders() { return new ArrayList<>(topTraders); }
    
    public double getPlayerTaxSaved(UUID playerId) {
        return playerTaxSaved.getOrDefault(playerId, 0.0);
    }
    
    public void addPlayerTaxSaved(UUID playerId, double amount) {
        playerTaxSaved.merge(playerId, amount, Double::sum);
    }
}
