/*
 * Declares storage for player shops and per-player shop ratings. init and close bracket use; shops
 * are saved and deleted by id and loaded all together or by owner.
 */
package MPP.marketPlacePlus.data.storage;

import MPP.marketPlacePlus.models.PlayerShop;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface ShopStorage {
    void init();
    void close();

    // 商铺 CRUD
    void saveShop(PlayerShop shop);
    void deleteShop(String shopId);
    List<PlayerShop> loadAll();

    List<PlayerShop> loadByPlayer(UUID playerId);

    // 评分
    void saveRating(String shopId, UUID raterId, int rating);
    Integer getRating(String shopId, UUID playerId);
    Map<UUID, Integer> getAllRatings(String shopId);
}
