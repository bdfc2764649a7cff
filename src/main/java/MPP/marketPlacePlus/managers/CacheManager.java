/*
 * Keeps a time-limited in-memory cache of market data under string keys. Values are loaded on
 * demand through get with a supplier and dropped by key, by regex or all at once. One scheduled
 * thread sweeps out expired entries and refreshes a PlaceholderDataManager, whose figures the
 * placeholder getters cache under fixed keys. Typed helpers build keys with prefixes such as
 * listings:, shops:, shop: and balance:, which the invalidation helpers match. Hits are counted
 * per entry and misses globally, and shutdown stops the thread and empties the cache.
 */
package MPP.marketPlacePlus.managers;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.models.MarketItem;
import MPP.marketPlacePlus.models.PlayerShop;

import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class CacheManager {
    private final MarketPlacePlus plugin;
    /**
     * Values of different types share this map, so get casts them unchecked, and a key reused with
     * another type would fail with ClassCastException where the caller uses the value.
     */
    private final Map<String, CacheEntry<?>> cache;
    private final ScheduledExecutorService executor;
    /**
     * Read from cache.default-ttl-minutes, with 5 when unset, and used by the get and put
     * overloads that take no ttl.
     */
    private final Duration defaultTTL;
    private final PlaceholderDataManager placeholderData;
    /**
     * Misses of every key. A miss's entry is replaced at once, or was never there, so they are
     * counted here rather than on the entry.
     */
    private final AtomicLong misses = new AtomicLong();

    /**
     * Hit counters belong to one entry. They start again at zero whenever the key is reloaded or
     * put.
     */
    private static class CacheEntry<T> {
        private final T value;
        /**
         * Set at creation to now plus ttl, and an entry counts as expired only strictly after this
         * instant.
         */
        private final Instant expiry;
        private final String key;
        private long hits;
        private long misses;

        public CacheEntry(String key, T value, Duration ttl) {
            this.key = key;
            this.value = value;
            this.expiry = Instant.now().plus(ttl);
            this.hits = 0;
            this.misses = 0;
        }

        public boolean isExpired() {
            return Instant.now().isAfter(expiry);
        }

        public T getValue() {
            // Every served hit counts here, so getStatistics sees it only until this entry is
            // replaced or removed.
            hits++;
            return value;
        }

        public void recordMiss() {
            misses++;
        }

        public double getHitRate() {
            long total = hits + misses;
            return total == 0 ? 0 : (double) hits / total;
        }
    }

    public CacheManager(MarketPlacePlus plugin) {
        this.plugin = plugin;
        this.cache = new ConcurrentHashMap<>();
        // A single thread runs the cleanup sweep and the placeholder refresh, stopped by shutdown().
        this.executor = new ScheduledThreadPoolExecutor(1);
        this.defaultTTL = Duration.ofMinutes(plugin.getConfig().getInt("cache.default-ttl-minutes", 5));
        this.placeholderData = new PlaceholderDataManager(plugin);

        startCleanupTask();
        // With an initial delay of 0, placeholder data is first refreshed right away on the
        // executor thread and then every 5 minutes.
        executor.scheduleAtFixedRate(placeholderData::updateCacheData, 0, 5, TimeUnit.MINUTES);
    }

    private void startCleanupTask() {
        int cleanupInterval = plugin.getConfig().getInt("cache.cleanup-interval-minutes", 10);
        // The first sweep runs after one interval, 10 minutes by default. Meanwhile get treats
        // expired entries as misses, so the sweep only frees memory and never decides what get
        // returns.
        executor.scheduleAtFixedRate(() -> {
            int removed = 0;
            Iterator<Map.Entry<String, CacheEntry<?>>> iterator = cache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, CacheEntry<?>> entry = iterator.next();
                if (entry.getValue().isExpired()) {
                    // Removing through the entry-set iterator is supported by ConcurrentHashMap
                    // and does not block concurrent gets and puts.
                    iterator.remove();
                    removed++;
                }
            }
        }, cleanupInterval, cleanupInterval, TimeUnit.MINUTES);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, Supplier<T> loader) {
        return get(key, loader, defaultTTL);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, Supplier<T> loader, Duration ttl) {
        CacheEntry<?> entry = cache.get(key);
        // An expired entry still in the map is treated as a miss and replaced below.
        if (entry != null && !entry.isExpired()) {
            return (T) entry.getValue();
        }

        misses.incrementAndGet();

        // Load new value
        T value = loader.get();
        // The loader runs on the calling thread. A null result is returned but not stored, so each
        // later call runs the loader again and counts another miss. Two threads missing the same
        // key at once both load, and the later put wins.
        if (value != null) {
            cache.put(key, new CacheEntry<>(key, value, ttl));
        }
        return value;
    }

    public <T> void put(String key, T value) {
        put(key, value, defaultTTL);
    }

    public <T> void put(String key, T value, Duration ttl) {
        // This replaces any entry for the key, so its hit count starts over, and unlike get it
        // stores a null value as well.
        cache.put(key, new CacheEntry<>(key, value, ttl));
    }

    public void invalidate(String key) {
        cache.remove(key);
    }

    public void invalidatePattern(String pattern) {
        // String.matches needs the whole key to match the regex, so "listings:.*" matches
        // listings:active and listings:player:<uuid> but not shop:<id>.
        cache.entrySet().removeIf(entry -> entry.getKey().matches(pattern));
    }

    public void invalidateAll() {
        cache.clear();
        plugin.getLogger().info("Cache cleared: all entries invalidated");
    }

    // Common market cache operations
    public List<MarketItem> getCachedActiveListings() {
        return get("listings:active",
                () -> plugin.getAuctionManager().getActiveListings(),
                Duration.ofMinutes(1));
    }

    public List<MarketItem> getCachedPlayerListings(UUID playerId) {
        return get("listings:player:" + playerId,
                () -> plugin.getAuctionManager().getPlayerListings(playerId),
                Duration.ofMinutes(2));
    }

    public List<PlayerShop> getCachedActiveShops() {
        return get("shops:active",
                () -> plugin.getShopManager().getActiveShops(),
                Duration.ofMinutes(3));
    }

    public PlayerShop getCachedShop(String shopId) {
        return get("shop:" + shopId,
                () -> plugin.getShopManager().getShop(shopId),
                Duration.ofMinutes(5));
    }

    public List<PlayerShop> getCachedPlayerShops(UUID playerId) {
        return get("shops:player:" + playerId,
                () -> plugin.getShopManager().getPlayerShops(playerId),
                Duration.ofMinutes(5));
    }

    public Double getCachedPlayerBalance(UUID playerId) {
        return get("balance:" + playerId, () -> {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                // Online players are read through the economy manager and offline ones from the
                // database, and either result is held for 30 seconds.
                return plugin.getEconomyManager().getBalance(player);
            }
            return plugin.getDatabaseManager().getPlayerBalance(playerId);
        }, Duration.ofSeconds(30));
    }

    // Invalidation helpers
    public void invalidateListingCache() {
        invalidatePattern("listings:.*");
    }

    public void invalidateShopCache() {
        invalidatePattern("shops:.*");
        // "shop:.*" catches shop:<id> keys and cannot match shops: keys, whose fifth character is
        // s rather than a colon.
        invalidatePattern("shop:.*");
    }

    public void invalidatePlayerCache(UUID playerId) {
        // Only the three per-player keys are removed, and shared keys such as listings:active stay
        // until they expire or are invalidated.
        invalidate("listings:player:" + playerId);
        invalidate("shops:player:" + playerId);
        invalidate("balance:" + playerId);
    }

    // Statistics
    public CacheStatistics getStatistics() {
        long totalHits = 0;
        // Misses are global, but hits are summed over the entries present now, so hits of replaced
        // or removed entries drop out. For example, an entry with 8 hits that expires and reloads
        // leaves 0 hits and one more miss.
        long totalMisses = misses.get();
        int entryCount = cache.size();

        for (CacheEntry<?> entry : cache.values()) {
            totalHits += entry.hits;
        }

        return new CacheStatistics(totalHits, totalMisses, entryCount);
    }

    public static class CacheStatistics {
        public final long hits;
        public final long misses;
        public final int entries;
        public final double hitRate;

        public CacheStatistics(long hits, long misses, int entries) {
            this.hits = hits;
            this.misses = misses;
            this.entries = entries;
            long total = hits + misses;
            // For example, 3 hits and 1 miss give 0.75, which toString prints as 75.00%.
            this.hitRate = total == 0 ? 0 : (double) hits / total;
        }

        @Override
        public String toString() {
            return String.format(
                    "Cache Stats - Entries: %d, Hits: %d, Misses: %d, Hit Rate: %.2f%%",
                    entries, hits, misses, hitRate * 100
            );
        }
    }

    // Preload frequently accessed data asynchronously
    public void warmupCache() {
        // The loaders run off the main thread so listings:active and shops:active are already
        // filled for the first readers.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            getCachedActiveListings();
            getCachedActiveShops();
            plugin.getLogger().info("Cache warmed up with initial data");
        });
    }

    public void shutdown() {
        executor.shutdown();
        try {
            // This waits up to 5 seconds for running tasks and then interrupts them, and an
            // interrupt while waiting also forces the stop. The cache is emptied either way.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
        }
        cache.clear();
    }

    public double getTotalMarketVolume() {
        // The cached Double unboxes to double and is reused for 5 minutes, apart from the
        // placeholder data's own 5-minute refresh schedule.
        return get("market_volume",
                () -> placeholderData.getTotalMarketVolume(),
                Duration.ofMinutes(5));
    }

    public double getAverageItemPrice() {
        return get("avg_price",
                () -> placeholderData.getAverageItemPrice(),
                Duration.ofMinutes(5));
    }

    public String getTrendingItem() {
        return get("trending_item",
                () -> placeholderData.getTrendingItem(),
                Duration.ofMinutes(10));
    }

    /**
     * This is not cached here, so each call goes straight to the placeholder data, as
     * getPlayerTaxSaved does.
     */
    public double getTotalTaxCollected() {
        return placeholderData.getTotalTaxCollected();
    }

    public List<UUID> getTopSellers() {
        // The leaderboard lists share a 15-minute ttl, each under its own key.
        return get("top_sellers",
                () -> placeholderData.getTopSellers(),
                Duration.ofMinutes(15));
    }

    public List<UUID> getTopBuyers() {
        return get("top_buyers",
                () -> placeholderData.getTopBuyers(),
                Duration.ofMinutes(15));
    }

    public List<UUID> getTopEarners() {
        return get("top_earners",
                () -> placeholderData.getTopEarners(),
                Duration.ofMinutes(15));
    }

    public List<UUID> getTopAuctioneers() {
        return get("top_auctioneers",
                () -> placeholderData.getTopAuctioneers(),
                Duration.ofMinutes(15));
    }

    public List<UUID> getTopTraders() {
        return get("top_traders",
                () -> placeholderData.getTopTraders(),
                Duration.ofMinutes(15));
    }

    public double getPlayerTaxSaved(UUID playerId) {
        return placeholderData.getPlayerTaxSaved(playerId);
    }

    public PlaceholderDataManager getPlaceholderData() {
        return placeholderData;
    }
}
