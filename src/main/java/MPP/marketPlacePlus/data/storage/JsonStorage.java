/*
 * Keeps player shops and their ratings in two JSON files under the plugin's data folder, with both
 * held in memory maps that every read is served from. init fills the maps from the files. Each
 * change updates the maps, then rewrites the affected file whole through a temporary file that is
 * moved over the old one. A read-write lock lets reads run together, while loads, saves and
 * changes exclude each other. Shops pass through ShopData, a plain stored form: parseShop and
 * serializeShop convert it to and from JSON, and toData and toShop convert it to and from
 * PlayerShop.
 */
package MPP.marketPlacePlus.data.storage;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.models.PlayerShop;
import MPP.marketPlacePlus.utils.ItemUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public class JsonStorage implements ShopStorage {
    private final MarketPlacePlus plugin;
    private final File dataDir;
    private final File shopsFile;
    private final File ratingsFile;
    private final Gson gson;

    /**
     * Shop id to stored form. It is the single source for both loads and saves, so a shop missing
     * here is absent from the next shops.json written.
     */
    private final Map<String, ShopData> cache = new ConcurrentHashMap<>();
    /**
     * Shop id to a map from rater UUID string to rating, mirroring the layout of ratings.json.
     */
    private final Map<String, Map<String, Integer>> ratings = new ConcurrentHashMap<>();
    /**
     * Shop entries of the file that failed to parse, written back as they were on each save.
     */
    private final List<JsonElement> unreadable = new ArrayList<>();
    /**
     * Guards cache, ratings and unreadable together. The concurrent maps alone would not keep a
     * rewrite of the file consistent with the maps.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Only fixes paths; no file is touched until init, so the maps stay empty before it is called.
     */
    public JsonStorage(MarketPlacePlus plugin) {
        this.plugin = plugin;
        this.dataDir = new File(plugin.getDataFolder(), "data");
        this.shopsFile = new File(dataDir, "shops.json");
        this.ratingsFile = new File(dataDir, "ratings.json");
        this.gson = new GsonBuilder().setPrettyPrinting().create();
    }

    /**
     * Creates the data directory if needed and ignores the result of mkdirs. It then loads shops
     * before ratings; each load replaces its map rather than merging into it.
     */
    @Override
    public void init() {
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        loadFromFile();
        loadRatings();
    }

    /**
     * Writes both files under the write lock so no change can slip in between them. A write
     * failure is only logged.
     */
    @Override
    public void close() {
        lock.writeLock().lock();
        try {
            saveToFile();
            saveRatingsFile();
        } finally {
            lock.writeLock().unlock();
        }
    }

    // ==================== 加载数据 ====================
    private void loadFromFile() {
        lock.writeLock().lock();
        try {
            // Clearing first keeps a reload from mixing old entries with the file's entries.
            cache.clear();
            unreadable.clear();
            // A missing file means an empty store; the first save creates it.
            if (!shopsFile.exists()) return;

            try (Reader r = new InputStreamReader(new FileInputStream(shopsFile), StandardCharsets.UTF_8)) {
                // If the file is not a JSON object, the outer catch logs it and the store stays
                // empty.
                JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
                JsonArray arr = root.getAsJsonArray("shops");
                // A root without a "shops" key likewise loads nothing.
                if (arr == null) return;

                for (JsonElement el : arr) {
                    // A shop missing a required key is skipped and kept as it is; the rest still
                    // load. With duplicate ids, the last one wins.
                    try {
                        ShopData data = parseShop(el.getAsJsonObject());
                        if (data != null) cache.put(data.id, data);
                    } catch (Exception e) {
                        unreadable.add(el);
                        plugin.getLogger().severe("Failed to load a shop from shops.json: " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to load shops.json: " + e.getMessage());
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void loadRatings() {
        lock.writeLock().lock();
        try {
            // As with shops, a missing file leaves no ratings.
            ratings.clear();
            if (!ratingsFile.exists()) return;

            try (Reader r = new InputStreamReader(new FileInputStream(ratingsFile), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
                // Each top-level key is a shop id whose value maps rater id to an integer rating.
                // A non-numeric value throws and stops the rest of the file, but shops read before
                // it are kept.
                for (String shopId : root.keySet()) {
                    Map<String, Integer> shopRatings = new ConcurrentHashMap<>();
                    JsonObject obj = root.getAsJsonObject(shopId);
                    for (String raterId : obj.keySet()) {
                        shopRatings.put(raterId, obj.get(raterId).getAsInt());
                    }
                    ratings.put(shopId, shopRatings);
                }
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to load ratings.json: " + e.getMessage());
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    // ==================== 保存数据 ====================
    private void saveToFile() {
        // Runs only with the write lock held by its callers (close, saveShop, deleteShop,
        // saveRating), since it reads cache and unreadable without locking.
        JsonObject root = new JsonObject();
        JsonArray arr = new JsonArray();
        for (ShopData data : cache.values()) {
            arr.add(serializeShop(data));
        }
        // Unparsed entries go after the parsed shops, so a rewrite carries them over unchanged.
        unreadable.forEach(arr::add);
        root.add("shops", arr);

        try {
            // The full JSON is written to a side file first and then moved over shops.json. If
            // writing fails, the old file remains and the error is only logged.
            File tmp = new File(dataDir, "shops.json.tmp");
            try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
                gson.toJson(root, w);
            }
            Files.move(tmp.toPath(), shopsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to save shops.json: " + e.getMessage());
        }
    }

    /**
     * Same temp-file-then-move pattern as saveToFile, also called only under the write lock.
     */
    private void saveRatingsFile() {
        JsonObject root = new JsonObject();
        for (Map.Entry<String, Map<String, Integer>> entry : ratings.entrySet()) {
            JsonObject shopRatings = new JsonObject();
            for (Map.Entry<String, Integer> r : entry.getValue().entrySet()) {
                shopRatings.addProperty(r.getKey(), r.getValue());
            }
            root.add(entry.getKey(), shopRatings);
        }

        try {
            File tmp = new File(dataDir, "ratings.json.tmp");
            try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
                gson.toJson(root, w);
            }
            Files.move(tmp.toPath(), ratingsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to save ratings.json: " + e.getMessage());
        }
    }

    // ==================== 接口实现 ====================
    @Override
    public void saveShop(PlayerShop shop) {
        // toData merges onto the cached entry. The whole shops file is then rewritten on every
        // save, not just the changed shop.
        lock.writeLock().lock();
        try {
            cache.put(shop.getId(), toData(shop));
            saveToFile();
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void deleteShop(String shopId) {
        // Ratings are dropped with the shop, so both files are rewritten. An unknown id still
        // rewrites them.
        lock.writeLock().lock();
        try {
            cache.remove(shopId);
            ratings.remove(shopId);
            saveToFile();
            saveRatingsFile();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Builds fresh PlayerShop objects on each call. A shop that toShop rejects is left out of the
     * list but stays in the cache and the file.
     */
    @Override
    public List<PlayerShop> loadAll() {
        lock.readLock().lock();
        try {
            List<PlayerShop> list = new ArrayList<>();
            for (ShopData data : cache.values()) {
                PlayerShop shop = toShop(data);
                if (shop != null) list.add(shop);
            }
            return list;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Matches the owner by the UUID's string form, the same form toData stores.
     */
    @Override
    public List<PlayerShop> loadByPlayer(UUID playerId) {
        lock.readLock().lock();
        try {
            List<PlayerShop> list = new ArrayList<>();
            String pid = playerId.toString();
            for (ShopData data : cache.values()) {
                if (data.ownerId.equals(pid)) {
                    PlayerShop shop = toShop(data);
                    if (shop != null) list.add(shop);
                }
            }
            return list;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * A second rating from the same rater replaces the first. Ratings 5, 4 and 3 give sum 12, avg
     * 12 / 3 = 4.0 and totalRatings 3. The rating value is stored as given, with no range check.
     */
    @Override
    public void saveRating(String shopId, UUID raterId, int rating) {
        lock.writeLock().lock();
        try {
            ratings.computeIfAbsent(shopId, k -> new ConcurrentHashMap<>())
                    .put(raterId.toString(), rating);

            // 更新平均评分
            Map<String, Integer> shopRatings = ratings.get(shopId);
            if (shopRatings != null && !shopRatings.isEmpty()) {
                double sum = 0;
                for (int r : shopRatings.values()) sum += r;
                double avg = sum / shopRatings.size();

                // The stored average is updated, and shops.json rewritten, only when the shop is
                // cached. A rating for an unknown shop still goes to ratings.json.
                ShopData data = cache.get(shopId);
                if (data != null) {
                    data.avgRating = avg;
                    data.totalRatings = shopRatings.size();
                    saveToFile();
                }
            }
            saveRatingsFile();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns null when the shop has no ratings or this player has not rated it.
     */
    @Override
    public Integer getRating(String shopId, UUID playerId) {
        lock.readLock().lock();
        try {
            Map<String, Integer> shopRatings = ratings.get(shopId);
            return shopRatings != null ? shopRatings.get(playerId.toString()) : null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns a new map each time, so callers may change it. A key not in UUID form makes
     * UUID.fromString throw out of this method; the finally block still releases the lock.
     */
    @Override
    public Map<UUID, Integer> getAllRatings(String shopId) {
        lock.readLock().lock();
        try {
            Map<UUID, Integer> result = new HashMap<>();
            Map<String, Integer> shopRatings = ratings.get(shopId);
            if (shopRatings != null) {
                for (Map.Entry<String, Integer> e : shopRatings.entrySet()) {
                    result.put(UUID.fromString(e.getKey()), e.getValue());
                }
            }
            return result;
        } finally {
            lock.readLock().unlock();
        }
    }

    // ==================== 数据转换 ====================
    private static class ShopData {
        /**
         * One shop as stored. A null worldName or chestWorld means no position of that kind is
         * stored. Items are keyed by slot number.
         */
        String id, ownerId, ownerName, shopName, description, createdTime;
        double totalEarnings, avgRating;
        int visitCount, totalRatings;
        boolean active;

        // 位置
        String worldName;
        double locX, locY, locZ;
        float locYaw, locPitch;

        // 箱子
        String chestWorld;
        int chestX, chestY, chestZ;

        // 物品
        Map<Integer, ItemData> items;
    }

    private static class ItemData {
        /**
         * The string ItemUtils.serializeItem produced, turned back into an item by
         * deserializeItem.
         */
        String data;
        double price;
        int stock;
    }

    /**
     * The keys id, ownerId, ownerName, shopName and createdTime are required; a missing one makes
     * get return null and throw. Optional keys default: description to "", counts and ratings to
     * 0, active to true. For example, an entry with no "active" key loads as active.
     */
    private ShopData parseShop(JsonObject obj) {
        ShopData d = new ShopData();
        d.id = obj.get("id").getAsString();
        d.ownerId = obj.get("ownerId").getAsString();
        d.ownerName = obj.get("ownerName").getAsString();
        d.shopName = obj.get("shopName").getAsString();
        d.description = obj.has("description") ? obj.get("description").getAsString() : "";
        d.createdTime = obj.get("createdTime").getAsString();
        d.totalEarnings = obj.has("totalEarnings") ? obj.get("totalEarnings").getAsDouble() : 0;
        d.visitCount = obj.has("visitCount") ? obj.get("visitCount").getAsInt() : 0;
        d.active = !obj.has("active") || obj.get("active").getAsBoolean();
        d.avgRating = obj.has("avgRating") ? obj.get("avgRating").getAsDouble() : 0;
        d.totalRatings = obj.has("totalRatings") ? obj.get("totalRatings").getAsInt() : 0;

        // 位置
        if (obj.has("location") && !obj.get("location").isJsonNull()) {
            // A present location needs all six keys (world, x, y, z, yaw, pitch), or the whole
            // shop fails to parse.
            JsonObject loc = obj.getAsJsonObject("location");
            d.worldName = loc.get("world").getAsString();
            d.locX = loc.get("x").getAsDouble();
            d.locY = loc.get("y").getAsDouble();
            d.locZ = loc.get("z").getAsDouble();
            d.locYaw = loc.get("yaw").getAsFloat();
            d.locPitch = loc.get("pitch").getAsFloat();
        }

        // 箱子
        if (obj.has("chestLocation") && !obj.get("chestLocation").isJsonNull()) {
            JsonObject chest = obj.getAsJsonObject("chestLocation");
            d.chestWorld = chest.get("world").getAsString();
            // Chest coordinates are whole block positions, read as ints.
            d.chestX = chest.get("x").getAsInt();
            d.chestY = chest.get("y").getAsInt();
            d.chestZ = chest.get("z").getAsInt();
        }

        // 物品
        d.items = new HashMap<>();
        // Slot keys are numbers written as strings, so "7" becomes slot 7. A non-numeric key
        // throws and the shop is kept unread.
        if (obj.has("items")) {
            JsonObject items = obj.getAsJsonObject("items");
            for (String slot : items.keySet()) {
                JsonObject item = items.getAsJsonObject(slot);
                ItemData itemData = new ItemData();
                itemData.data = item.get("data").getAsString();
                itemData.price = item.get("price").getAsDouble();
                itemData.stock = item.get("stock").getAsInt();
                d.items.put(Integer.parseInt(slot), itemData);
            }
        }
        return d;
    }

    /**
     * Every scalar field is written. Location and chest are written only when a world name is set,
     * matching parseShop's optional reading so an entry survives a round trip.
     */
    private JsonObject serializeShop(ShopData d) {
        JsonObject obj = new JsonObject();
        obj.addProperty("id", d.id);
        obj.addProperty("ownerId", d.ownerId);
        obj.addProperty("ownerName", d.ownerName);
        obj.addProperty("shopName", d.shopName);
        obj.addProperty("description", d.description);
        obj.addProperty("createdTime", d.createdTime);
        obj.addProperty("totalEarnings", d.totalEarnings);
        obj.addProperty("visitCount", d.visitCount);
        obj.addProperty("active", d.active);
        obj.addProperty("avgRating", d.avgRating);
        obj.addProperty("totalRatings", d.totalRatings);

        if (d.worldName != null) {
            JsonObject loc = new JsonObject();
            loc.addProperty("world", d.worldName);
            loc.addProperty("x", d.locX);
            loc.addProperty("y", d.locY);
            loc.addProperty("z", d.locZ);
            loc.addProperty("yaw", d.locYaw);
            loc.addProperty("pitch", d.locPitch);
            obj.add("location", loc);
        }

        if (d.chestWorld != null) {
            JsonObject chest = new JsonObject();
            chest.addProperty("world", d.chestWorld);
            chest.addProperty("x", d.chestX);
            chest.addProperty("y", d.chestY);
            chest.addProperty("z", d.chestZ);
            obj.add("chestLocation", chest);
        }

        JsonObject items = new JsonObject();
        for (Map.Entry<Integer, ItemData> e : d.items.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("data", e.getValue().data);
            item.addProperty("price", e.getValue().price);
            item.addProperty("stock", e.getValue().stock);
            items.add(String.valueOf(e.getKey()), item);
        }
        obj.add("items", items);
        return obj;
    }

    private ShopData toData(PlayerShop shop) {
        // Starts from the stored form, so a location left unread because its world was not loaded
        // keeps its stored value.
        ShopData d = cache.getOrDefault(shop.getId(), new ShopData());
        // getOrDefault returns the cached object itself, so the fields below change the live cache
        // entry before saveShop puts it back.
        d.id = shop.getId();
        d.ownerId = shop.getOwnerId().toString();
        d.ownerName = shop.getOwnerName();
        d.shopName = shop.getShopName();
        d.description = shop.getDescription();
        // Uses the same formatter toShop parses with, so the value round-trips.
        d.createdTime = shop.getCreatedTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        d.totalEarnings = shop.getTotalEarnings();
        d.visitCount = shop.getVisitCount();
        d.active = shop.isActive();
        // The rating figures come from the shop object, so they replace whatever saveRating last
        // computed for this entry.
        d.avgRating = shop.getAverageRating();
        d.totalRatings = shop.getTotalRatings();

        Location loc = shop.getLocation();
        // A location whose world is null leaves the stored one as it was.
        if (loc != null && loc.getWorld() != null) {
            d.worldName = loc.getWorld().getName();
            d.locX = loc.getX();
            d.locY = loc.getY();
            d.locZ = loc.getZ();
            d.locYaw = loc.getYaw();
            d.locPitch = loc.getPitch();
        }

        Location chest = shop.getChestLocation();
        if (chest != null && chest.getWorld() != null) {
            d.chestWorld = chest.getWorld().getName();
            // Stored as block coordinates, so fractions are floored: x 10.7 becomes 10 and -0.5
            // becomes -1.
            d.chestX = chest.getBlockX();
            d.chestY = chest.getBlockY();
            d.chestZ = chest.getBlockZ();
        }

        // Rebuilt from the shop's items each time, so a slot removed from the shop disappears from
        // storage.
        d.items = new HashMap<>();
        for (Map.Entry<Integer, PlayerShop.ShopItem> e : shop.getItems().entrySet()) {
            ItemData itemData = new ItemData();
            itemData.data = ItemUtils.serializeItem(e.getValue().getItem());
            itemData.price = e.getValue().getPrice();
            itemData.stock = e.getValue().getStock();
            d.items.put(e.getKey(), itemData);
        }
        return d;
    }

    private PlayerShop toShop(ShopData d) {
        // Any exception, such as a malformed date or owner UUID, is logged and returns null, which
        // drops the shop from load results.
        try {
            LocalDateTime created = LocalDateTime.parse(d.createdTime, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
            PlayerShop shop = new PlayerShop(d.id, UUID.fromString(d.ownerId), d.ownerName, d.shopName, d.description, created);
            shop.setTotalEarnings(d.totalEarnings);
            shop.setVisitCount(d.visitCount);
            shop.setActive(d.active);
            shop.setAverageRating(d.avgRating);
            shop.setTotalRatings(d.totalRatings);

            if (d.worldName != null) {
                World world = Bukkit.getWorld(d.worldName);
                // If the world is not loaded, the shop gets no location. Saving this object later
                // keeps the stored one.
                if (world != null) {
                    shop.setLocation(new Location(world, d.locX, d.locY, d.locZ, d.locYaw, d.locPitch));
                }
            }

            if (d.chestWorld != null) {
                World world = Bukkit.getWorld(d.chestWorld);
                if (world != null) {
                    // Rebuilt from block coordinates, so yaw and pitch are left at zero.
                    shop.setChestLocation(new Location(world, d.chestX, d.chestY, d.chestZ));
                }
            }

            for (Map.Entry<Integer, ItemData> e : d.items.entrySet()) {
                // An item whose data cannot be turned back into an ItemStack is skipped without a
                // log entry.
                ItemStack item = ItemUtils.deserializeItem(e.getValue().data);
                if (item != null) {
                    shop.addItem(e.getKey(), item, e.getValue().price, e.getValue().stock);
                }
            }
            return shop;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load shop: " + e.getMessage());
            return null;
        }
    }
}
