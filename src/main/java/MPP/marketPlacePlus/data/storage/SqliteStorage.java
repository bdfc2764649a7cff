/*
 * Stores player shops, their item listings and per-player ratings in a SQLite file inside the
 * plugin's data folder, using one shared JDBC connection that init opens and getConn reopens when
 * it is missing or closed. saveShop writes the shop row with INSERT OR REPLACE, then deletes and
 * reinserts every item row, all in one transaction. deleteShop removes the shop's items, ratings
 * and row in one transaction. The load methods rebuild PlayerShop objects row by row, resolve
 * world names against the loaded worlds and then read each shop's items. Every public method
 * except init takes the shared lock; saveRating calls getAllRatings while holding it.
 */
package MPP.marketPlacePlus.data.storage;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.models.PlayerShop;
import MPP.marketPlacePlus.utils.ItemUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/**
 * SQLite-backed shop storage.
 *
 * A ReentrantLock serializes the public read/write operations on the shared connection.
 */
public class SqliteStorage implements ShopStorage {

    private final MarketPlacePlus plugin;
    private final File dbFile;
    /**
     * Not final, because getConn replaces it whenever it is null or closed.
     */
    private Connection conn;
    /**
     * Reentrant, so saveRating can call getAllRatings while it already holds the lock without
     * deadlocking itself.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Only works out the database path; nothing is opened until init runs.
     */
    public SqliteStorage(MarketPlacePlus plugin) {
        this.plugin = plugin;
        this.dbFile = new File(plugin.getDataFolder(), "shops.db");
    }

    /**
     * Any failure here is only logged, so conn can stay null; later calls then go through getConn,
     * which tries to open the connection again.
     */
    @Override
    public void init() {
        try {
            if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
            // Loads the SQLite JDBC driver class so DriverManager can find it for the jdbc:sqlite
            // URL.
            Class.forName("org.sqlite.JDBC");
            conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
            createTables();
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to init shops.db: " + e.getMessage());
        }
    }

    /**
     * Safe to run on every start: each CREATE uses IF NOT EXISTS, and the ALTER block below
     * tolerates columns that already exist.
     */
    private void createTables() throws SQLException {
        try (Statement stmt = getConn().createStatement()) {
            stmt.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS shops (" +
                    "id TEXT PRIMARY KEY, owner_id TEXT NOT NULL, owner_name TEXT NOT NULL," +
                    "shop_name TEXT NOT NULL, description TEXT DEFAULT '', created_time INTEGER NOT NULL," +
                    "total_earnings REAL DEFAULT 0, visit_count INTEGER DEFAULT 0, active INTEGER DEFAULT 1," +
                    "average_rating REAL DEFAULT 0, total_ratings INTEGER DEFAULT 0," +
                    "world_name TEXT, loc_x REAL, loc_y REAL, loc_z REAL, loc_yaw REAL, loc_pitch REAL," +
                    "chest_world TEXT, chest_x INTEGER, chest_y INTEGER, chest_z INTEGER)"
            );
            // Migration: add chest_* columns if the table pre-exists without them.
            try {
                // All four ALTERs share one try, so the first one that fails ends the block. On a
                // table just created above, the chest columns already exist, so the first ALTER
                // fails and the catch skips the rest.
                stmt.executeUpdate("ALTER TABLE shops ADD COLUMN chest_world TEXT");
                stmt.executeUpdate("ALTER TABLE shops ADD COLUMN chest_x INTEGER");
                stmt.executeUpdate("ALTER TABLE shops ADD COLUMN chest_y INTEGER");
                stmt.executeUpdate("ALTER TABLE shops ADD COLUMN chest_z INTEGER");
            } catch (SQLException ignored) { /* already present */ }
            // The (shop_id, slot) key allows only one item row per slot of a shop.
            stmt.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS shop_items (" +
                    "shop_id TEXT NOT NULL, slot INTEGER NOT NULL, item_data TEXT NOT NULL," +
                    "price REAL NOT NULL, stock INTEGER NOT NULL, PRIMARY KEY (shop_id, slot))"
            );
            // The (shop_id, rater_id) key keeps one rating per player per shop, and saveRating's
            // INSERT OR REPLACE relies on it to overwrite a player's earlier rating.
            stmt.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS shop_ratings (" +
                    "shop_id TEXT NOT NULL, rater_id TEXT NOT NULL, rating INTEGER NOT NULL," +
                    "PRIMARY KEY (shop_id, rater_id))"
            );
            // The owner_id index serves loadByPlayer, and the shop_id index serves the rating
            // lookups.
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_shops_owner ON shops(owner_id)");
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_ratings_shop ON shop_ratings(shop_id)");
        }
    }

    /**
     * If reopening fails, the error is logged and whatever conn holds is returned, which may be
     * null or still closed.
     */
    private Connection getConn() {
        try {
            if (conn == null || conn.isClosed()) {
                conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("DB connection error: " + e.getMessage());
        }
        return conn;
    }

    /**
     * Locking keeps the connection from closing in the middle of another operation. A later call
     * reopens it through getConn.
     */
    @Override
    public void close() {
        lock.lock();
        try { if (conn != null && !conn.isClosed()) conn.close(); }
        catch (SQLException ignored) { }
        finally { lock.unlock(); }
    }

    /**
     * Shop row, item deletion and item reinsertion commit together or roll back together.
     */
    @Override
    public void saveShop(PlayerShop shop) {
        lock.lock();
        try {
            Connection c = getConn();
            // Autocommit is turned off so the three steps form one transaction. The finally block
            // below restores it, because the other methods run single statements that rely on
            // autocommit.
            c.setAutoCommit(false);
            try {
                // INSERT OR REPLACE rewrites the whole row, so all 21 columns must be bound. That
                // is why missing locations are filled from the stored row instead of being left
                // out.
                String sql = "INSERT OR REPLACE INTO shops (id,owner_id,owner_name,shop_name,description," +
                        "created_time,total_earnings,visit_count,active,average_rating,total_ratings," +
                        "world_name,loc_x,loc_y,loc_z,loc_yaw,loc_pitch," +
                        "chest_world,chest_x,chest_y,chest_z) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    ps.setString(1, shop.getId());
                    ps.setString(2, shop.getOwnerId().toString());
                    ps.setString(3, shop.getOwnerName());
                    ps.setString(4, shop.getShopName());
                    ps.setString(5, shop.getDescription());
                    // Stored as epoch milliseconds via toTs; fromTs reverses the conversion on
                    // load.
                    ps.setLong(6, toTs(shop.getCreatedTime()));
                    ps.setDouble(7, shop.getTotalEarnings());
                    ps.setInt(8, shop.getVisitCount());
                    // Stored as 1 or 0; fromResult treats only 1 as active.
                    ps.setInt(9, shop.isActive() ? 1 : 0);
                    ps.setDouble(10, shop.getAverageRating());
                    ps.setInt(11, shop.getTotalRatings());

                    Location loc = shop.getLocation();
                    // A shop loaded while its world was not loaded has no location, so saving it
                    // keeps the stored coordinates.
                    if (loc != null && loc.getWorld() != null) {
                        ps.setString(12, loc.getWorld().getName());
                        ps.setDouble(13, loc.getX());
                        ps.setDouble(14, loc.getY());
                        ps.setDouble(15, loc.getZ());
                        ps.setFloat(16, loc.getYaw());
                        ps.setFloat(17, loc.getPitch());
                    } else {
                        // The location is null, or its world is unloaded. Parameters 12 to 17 are
                        // copied from the existing row, so the REPLACE does not wipe the saved
                        // coordinates.
                        keepStored(c, shop.getId(), ps, 12, "world_name", "loc_x", "loc_y", "loc_z", "loc_yaw", "loc_pitch");
                    }
                    // The chest position is stored as whole block coordinates, so any fractional
                    // part of the Location is dropped.
                    Location chest = shop.getChestLocation();
                    if (chest != null && chest.getWorld() != null) {
                        ps.setString(18, chest.getWorld().getName());
                        ps.setInt(19, chest.getBlockX());
                        ps.setInt(20, chest.getBlockY());
                        ps.setInt(21, chest.getBlockZ());
                    } else {
                        // Same fallback for the chest: parameters 18 to 21 come from the stored
                        // row, or are NULL if the shop has no row yet.
                        keepStored(c, shop.getId(), ps, 18, "chest_world", "chest_x", "chest_y", "chest_z");
                    }
                    ps.executeUpdate();
                }

                // Clear and reinsert all items of the shop.
                try (PreparedStatement del = c.prepareStatement("DELETE FROM shop_items WHERE shop_id=?")) {
                    del.setString(1, shop.getId());
                    del.executeUpdate();
                }
                String itemSql = "INSERT INTO shop_items (shop_id,slot,item_data,price,stock) VALUES (?,?,?,?,?)";
                // Every slot becomes one batched insert. An empty item map gives an empty batch,
                // which leaves the shop with no item rows.
                try (PreparedStatement ps = c.prepareStatement(itemSql)) {
                    for (var e : shop.getItems().entrySet()) {
                        ps.setString(1, shop.getId());
                        ps.setInt(2, e.getKey());
                        // The ItemStack is saved as text through ItemUtils, and loadItems turns it
                        // back with deserializeItem.
                        ps.setString(3, ItemUtils.serializeItem(e.getValue().getItem()));
                        ps.setDouble(4, e.getValue().getPrice());
                        ps.setInt(5, e.getValue().getStock());
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
                c.commit();
            } catch (SQLException e) {
                // Undoes the shop row and item changes made in this transaction, so a failed save
                // leaves the previous state in place.
                c.rollback();
                plugin.getLogger().severe("Failed to save shop: " + e.getMessage());
            } finally {
                c.setAutoCommit(true);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to save shop: " + e.getMessage());
        } finally { lock.unlock(); }
    }

    /**
     * Sets the parameters from first on to the shop's stored values of the columns, all NULL when
     * the shop has no row yet.
     */
    private void keepStored(Connection c, String shopId, PreparedStatement ps, int first, String... columns) throws SQLException {
        // This runs on the same connection inside saveShop's open transaction, before the REPLACE
        // executes, so it reads the old row. Columns are read by name, which is why SELECT * is
        // enough.
        try (PreparedStatement sel = c.prepareStatement("SELECT * FROM shops WHERE id=?")) {
            sel.setString(1, shopId);
            try (ResultSet rs = sel.executeQuery()) {
                boolean stored = rs.next();
                // For example, first 12 with six column names sets parameters 12 through 17. With
                // no stored row, each one is set to NULL, and fromResult later skips a NULL world.
                for (int i = 0; i < columns.length; i++) ps.setObject(first + i, stored ? rs.getObject(columns[i]) : null);
            }
        }
    }

    /**
     * Child rows are deleted before the shop row, and all three deletes commit together. If any of
     * them fails, nothing is removed.
     */
    @Override
    public void deleteShop(String shopId) {
        lock.lock();
        try {
            Connection c = getConn();
            c.setAutoCommit(false);
            try {
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM shop_items WHERE shop_id=?")) {
                    ps.setString(1, shopId); ps.executeUpdate();
                }
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM shop_ratings WHERE shop_id=?")) {
                    ps.setString(1, shopId); ps.executeUpdate();
                }
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM shops WHERE id=?")) {
                    ps.setString(1, shopId); ps.executeUpdate();
                }
                c.commit();
            } catch (SQLException e) {
                c.rollback();
                plugin.getLogger().severe("Failed to delete shop: " + e.getMessage());
            } finally {
                c.setAutoCommit(true);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to delete shop: " + e.getMessage());
        } finally { lock.unlock(); }
    }

    /**
     * The lock is held while each shop's items load too, because loadItems does not lock on its
     * own. If the query fails, the shops read before the failure are still returned.
     */
    @Override
    public List<PlayerShop> loadAll() {
        lock.lock();
        try {
            List<PlayerShop> shops = new ArrayList<>();
            try (PreparedStatement ps = getConn().prepareStatement("SELECT * FROM shops");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    PlayerShop shop = fromResult(rs);
                    if (shop != null) { loadItems(shop); shops.add(shop); }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to load shops: " + e.getMessage());
            }
            return shops;
        } finally { lock.unlock(); }
    }

    /**
     * Compares owner_id with the UUID's string form, the same form saveShop writes.
     */
    @Override
    public List<PlayerShop> loadByPlayer(UUID playerId) {
        lock.lock();
        try {
            List<PlayerShop> shops = new ArrayList<>();
            try (PreparedStatement ps = getConn().prepareStatement("SELECT * FROM shops WHERE owner_id=?")) {
                ps.setString(1, playerId.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        PlayerShop shop = fromResult(rs);
                        if (shop != null) { loadItems(shop); shops.add(shop); }
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to load player shops: " + e.getMessage());
            }
            return shops;
        } finally { lock.unlock(); }
    }

    /**
     * Reads the current row of the caller's ResultSet without moving the cursor. A NULL
     * description becomes an empty string.
     */
    private PlayerShop fromResult(ResultSet rs) throws SQLException {
        PlayerShop shop = new PlayerShop(
                rs.getString("id"),
                UUID.fromString(rs.getString("owner_id")),
                rs.getString("owner_name"),
                rs.getString("shop_name"),
                rs.getString("description") != null ? rs.getString("description") : "",
                fromTs(rs.getLong("created_time"))
        );
        shop.setTotalEarnings(rs.getDouble("total_earnings"));
        shop.setVisitCount(rs.getInt("visit_count"));
        shop.setActive(rs.getInt("active") == 1);
        shop.setAverageRating(rs.getDouble("average_rating"));
        shop.setTotalRatings(rs.getInt("total_ratings"));

        String worldName = rs.getString("world_name");
        // If the world is not loaded, the location stays unset. saveShop then keeps the stored
        // coordinates instead of overwriting them.
        if (worldName != null) {
            World world = Bukkit.getWorld(worldName);
            if (world != null) {
                shop.setLocation(new Location(world,
                        rs.getDouble("loc_x"), rs.getDouble("loc_y"), rs.getDouble("loc_z"),
                        rs.getFloat("loc_yaw"), rs.getFloat("loc_pitch")));
            }
        }
        // The chest location is rebuilt from whole block coordinates with default yaw and pitch.
        String chestWorld = rs.getString("chest_world");
        if (chestWorld != null) {
            World world = Bukkit.getWorld(chestWorld);
            if (world != null) {
                shop.setChestLocation(new Location(world,
                        rs.getInt("chest_x"), rs.getInt("chest_y"), rs.getInt("chest_z")));
            }
        }
        return shop;
    }

    /**
     * Callers must already hold the lock. Rows whose item_data deserializes to null are skipped,
     * so the shop loads with its remaining items.
     */
    private void loadItems(PlayerShop shop) {
        try (PreparedStatement ps = getConn().prepareStatement("SELECT * FROM shop_items WHERE shop_id=?")) {
            ps.setString(1, shop.getId());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ItemStack item = ItemUtils.deserializeItem(rs.getString("item_data"));
                    if (item != null) shop.addItem(rs.getInt("slot"), item, rs.getDouble("price"), rs.getInt("stock"));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to load shop items: " + e.getMessage());
        }
    }

    /**
     * Upserts the rating, then recomputes the shop's aggregate from every stored rating. For
     * example, ratings 5, 4 and 3 give a sum of 12, so average_rating becomes 4.0 and
     * total_ratings becomes 3.
     */
    @Override
    public void saveRating(String shopId, UUID raterId, int rating) {
        lock.lock();
        try {
            try (PreparedStatement ps = getConn().prepareStatement(
                    "INSERT OR REPLACE INTO shop_ratings (shop_id,rater_id,rating) VALUES (?,?,?)")) {
                ps.setString(1, shopId);
                ps.setString(2, raterId.toString());
                ps.setInt(3, rating);
                ps.executeUpdate();
            }
            // Recalculate average
            Map<UUID, Integer> all = getAllRatings(shopId);
            if (!all.isEmpty()) {
                double sum = 0;
                for (int r : all.values()) sum += r;
                double avg = sum / all.size();
                try (PreparedStatement ps = getConn().prepareStatement(
                        "UPDATE shops SET average_rating=?, total_ratings=? WHERE id=?")) {
                    ps.setDouble(1, avg);
                    ps.setInt(2, all.size());
                    ps.setString(3, shopId);
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to save rating: " + e.getMessage());
        } finally { lock.unlock(); }
    }

    /**
     * Returns null both when the player has not rated this shop and when the query fails.
     */
    @Override
    public Integer getRating(String shopId, UUID playerId) {
        lock.lock();
        try (PreparedStatement ps = getConn().prepareStatement(
                "SELECT rating FROM shop_ratings WHERE shop_id=? AND rater_id=?")) {
            ps.setString(1, shopId);
            ps.setString(2, playerId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt("rating");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to get rating: " + e.getMessage());
        } finally { lock.unlock(); }
        return null;
    }

    /**
     * Returns an empty map when there are no ratings or the query fails. Entries are keyed by
     * rater, one per player.
     */
    @Override
    public Map<UUID, Integer> getAllRatings(String shopId) {
        Map<UUID, Integer> result = new HashMap<>();
        lock.lock();
        try (PreparedStatement ps = getConn().prepareStatement(
                "SELECT rater_id, rating FROM shop_ratings WHERE shop_id=?")) {
            ps.setString(1, shopId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) result.put(UUID.fromString(rs.getString("rater_id")), rs.getInt("rating"));
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to get all ratings: " + e.getMessage());
        } finally { lock.unlock(); }
        return result;
    }

    /**
     * Interprets the date-time in the server's default zone, and toEpochMilli drops anything below
     * a millisecond.
     */
    private long toTs(LocalDateTime dt) { return dt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(); }
    /**
     * Converts back in the default zone, so a value comes back unchanged only if the zone is the
     * same as when it was saved.
     */
    private LocalDateTime fromTs(long ts) { return LocalDateTime.ofInstant(Instant.ofEpochMilli(ts), ZoneId.systemDefault()); }
}
