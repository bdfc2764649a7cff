/*
 * Chooses a shop storage backend from the "player-shops.storage" setting and forwards saves,
 * deletes, loads and ratings to it. Every method checks for a missing backend, so calls made
 * before load() do nothing, return an empty list, or return null. load() closes any earlier
 * backend before it builds and initialises the new one. saveRating also recomputes the shop's
 * average from all stored ratings and writes it onto the in-memory shop held by the shop manager.
 */
package MPP.marketPlacePlus.data;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.data.storage.JsonStorage;
import MPP.marketPlacePlus.data.storage.ShopStorage;
import MPP.marketPlacePlus.data.storage.SqliteStorage;
import MPP.marketPlacePlus.models.PlayerShop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ShopDataManager {

    private final MarketPlacePlus plugin;
    private ShopStorage storage;

    public ShopDataManager(MarketPlacePlus plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Closes the previous backend first, so calling load() again to reload does not leave the
        // old storage open.
        close();
        // The value is lowercased, so "JSON" also selects JSON storage; any other value, such as
        // "mysql", falls through to SQLite.
        String type = plugin.getConfig().getString("player-shops.storage", "sqlite").toLowerCase();
        switch (type) {
            case "json":
                storage = new JsonStorage(plugin);
                plugin.getLogger().info("Using JSON storage for shops");
                break;
            default:
                storage = new SqliteStorage(plugin);
                plugin.getLogger().info("Using SQLite storage for shops");
                break;
        }
        storage.init();
    }

    public void close() {
        if (storage != null) {
            storage.close();
        }
    }

    public void saveShop(PlayerShop shop) {
        if (storage != null) {
            storage.saveShop(shop);
        }
    }

    public void deleteShop(String shopId) {
        if (storage != null) {
            storage.deleteShop(shopId);
        }
    }

    public List<PlayerShop> loadAllShops() {
        // Returns a new empty list when no backend is loaded.
        return storage != null ? storage.loadAll() : new ArrayList<>();
    }

    public List<PlayerShop> loadPlayerShops(UUID playerId) {
        return storage != null ? storage.loadByPlayer(playerId) : new ArrayList<>();
    }

    public void saveRating(String shopId, UUID raterId, int rating) {
        if (storage != null) {
            storage.saveRating(shopId, raterId, rating);
            // The average is recomputed from every stored rating, including the one just saved;
            // for example, ratings 5, 4 and 3 set the average to 4.0 and the total to 3.
            Map<UUID, Integer> all = storage.getAllRatings(shopId);
            PlayerShop shop = plugin.getShopManager().getShop(shopId);
            // The shop is only updated if the shop manager has it loaded and at least one rating
            // exists.
            if (shop != null && !all.isEmpty()) {
                shop.setAverageRating(all.values().stream().mapToInt(Integer::intValue).average().orElse(0));
                shop.setTotalRatings(all.size());
            }
        }
    }

    public Integer getPlayerRating(String shopId, UUID playerId) {
        return storage != null ? storage.getRating(shopId, playerId) : null;
    }

    public void forceSave() {
    }

    public void save() {
    }
}
