/*
 * Keeps one price history per item key in a concurrent map. Every recorded sale adds a per-unit
 * price point, and the history is written to the database at once. loadPriceHistories replaces the
 * whole map from the database, and savePriceHistories writes every history back.
 */
package MPP.marketPlacePlus.managers;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.models.PriceHistory;
import MPP.marketPlacePlus.utils.ItemUtils;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.inventory.ItemStack;

public class PriceManager {
    
    private final MarketPlacePlus plugin;
    private final Map<String, PriceHistory> priceHistories;
    
    public PriceManager(MarketPlacePlus plugin) {
        this.plugin = plugin;
        this.priceHistories = new ConcurrentHashMap<>();
    }
    
    public void recordPrice(ItemStack item, double price, int quantity) {
        String itemKey = ItemUtils.getItemKey(item);
        PriceHistory history = priceHistories.computeIfAbsent(itemKey, PriceHistory::new);
        // Stores the unit price, so 100 for 4 items records 25; under double division, a positive
        // price with quantity 0 gives infinity, and a price of 0 with quantity 0 gives NaN.
        history.addPricePoint(price / quantity, quantity, LocalDateTime.now());
        
        plugin.getDatabaseManager().savePriceHistory(history);
    }
    
    public double getLastPrice(String itemKey) {
        PriceHistory history = priceHistories.get(itemKey);
        // Unknown keys read as 0.0, unlike getPriceHistory, which returns null.
        return history != null ? history.getLastPrice() : 0.0;
    }
    
    public double getAveragePrice(String itemKey) {
        PriceHistory history = priceHistories.get(itemKey);
        return history != null ? history.getAveragePrice() : 0.0;
    }
    
    public PriceHistory getPriceHistory(String itemKey) {
        return priceHistories.get(itemKey);
    }
    
    public void loadPriceHistories() {
        priceHistories.clear();
        Map<String, PriceHistory> loaded = plugin.getDatabaseManager().loadAllPriceHistories();
        priceHistories.putAll(loaded);
    }
    
    public void savePriceHistories() {
        for (PriceHistory history : priceHistories.values()) {
            plugin.getDatabaseManager().savePriceHistory(history);
        }
    }
}
