/*
 * Groups static methods, under nested classes named after other managers, that return fixed zero,
 * null or empty values whatever player is passed. Nothing here reads plugin state, so every call
 * gives the same answer.
 */
package MPP.marketPlacePlus.managers;

import MPP.marketPlacePlus.models.MarketItem;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * Stub methods that return default values
 */
public class PlaceholderStubMethods {
    
    /**
     * Stub for TradeHistoryManager methods
     */
    public static class TradeHistoryManagerStubs {
        /**
         * Counts and sums are always zero for any player.
         */
        public static int getPlayerSalesCount(UUID playerId) { return 0; }
        public static int getPlayerPurchaseCount(UUID playerId) { return 0; }
        public static double getPlayerTotalSpent(UUID playerId) { return 0.0; }
        public static double getPlayerTotalEarned(UUID playerId) { return 0.0; }
        /**
         * Each call builds a new empty set, so a caller may add to it without affecting later
         * calls.
         */
        public static Set<UUID> getUniqueTradePartners(UUID playerId) { return new HashSet<>(); }
        /**
         * Returns null, so callers must handle a missing last trade time.
         */
        public static LocalDateTime getLastTradeTime(UUID playerId) { return null; }
        
        /**
         * Does nothing; this method stores the transaction nowhere.
         */
        public static void recordTransaction(UUID buyer, UUID seller, ItemStack item, double price, String type) {
        }
    }
    
    /**
     * Stub for AuctionManager methods
     */
    public static class AuctionManagerStubs {
        /**
         * Every listing lookup returns a new, empty, mutable list.
         */
        public static List<MarketItem> getPlayerListings(UUID playerId) { return new ArrayList<>(); }
        public static List<MarketItem> getPlayerAuctions(UUID playerId) { return new ArrayList<>(); }
        public static List<MarketItem> getWatchedAuctions(UUID playerId) { return new ArrayList<>(); }
        public static List<MarketItem> getAllAuctions() { return new ArrayList<>(); }
        /**
         * A zero cooldown means no waiting time is reported.
         */
        public static long getListingCooldown(UUID playerId) { return 0L; }
    }
    
    /**
     * Stub for CollectionManager methods
     */
    public static class CollectionManagerStubs {
        public static List<ItemStack> getCollectionItems(UUID playerId) { return new ArrayList<>(); }
        public static double getPendingBalance(UUID playerId) { return 0.0; }
    }
    
    /**
     * Stub for NotificationManager methods
     */
    public static class NotificationManagerStubs {
        public static int getOutbidCount(UUID playerId) { return 0; }
    }
    
    /**
     * Stub for AdvertisementManager methods
     */
    public static class AdvertisementManagerStubs {
        /**
         * Typed as a list of Object, and always empty here.
         */
        public static List<Object> getActiveAdvertisements() { return new ArrayList<>(); }
        public static long getCooldown(UUID playerId) { return 0L; }
    }
    
    /**
     * Stub for ReportManager methods
     */
    public static class ReportManagerStubs {
        public static List<Object> getPendingReports() { return new ArrayList<>(); }
    }
}
