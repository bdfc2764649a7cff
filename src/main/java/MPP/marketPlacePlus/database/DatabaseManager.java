/*
 * Stores the marketplace's listings, bids, trades, price points, balances, bans and shop ads in
 * one SQLite file, each method opening its own connection through getConnection and closing it
 * before returning. initialize must run first: it creates every table and index and fills the
 * in-memory ban map that the ban methods keep in step with market_bans. Apart from initialize,
 * which rethrows, the data methods log SQL failures and return 0, false or whatever they had
 * collected so far. The methods that move or replace several rows run as one transaction, and
 * close folds the write-ahead log back into the file on shutdown.
 */
package MPP.marketPlacePlus.database;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.models.Bid;
import MPP.marketPlacePlus.models.CollectableItem;
import MPP.marketPlacePlus.models.MarketItem;
import MPP.marketPlacePlus.models.PriceHistory;
import MPP.marketPlacePlus.models.ShopAdvertisement;
import MPP.marketPlacePlus.models.TradeHistory;
import MPP.marketPlacePlus.utils.ItemUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.inventory.ItemStack;

/**
 * The plug-in's SQLite database (marketplace.db in the data folder). Every getConnection call opens
 * a new connection that its caller closes; times are stored as LocalDateTime.toString() text,
 * collection expiry times as CollectionManager.toSqlTime gives them.
 */
public class DatabaseManager {
    /**
     * Eighteen columns, so both listing statements take nineteen parameters. writeListing sets
     * parameters 1 to 18 in exactly this order, so adding or moving a column here means changing
     * its setter indices and the id's index there too.
     */
    private static final String[] LISTING_COLUMNS = {"seller_id", "seller_name", "item_data", "price",
            "listed_time", "expiry_time", "category", "is_auction", "starting_bid", "bid_increment",
            "current_bid", "highest_bidder_id", "highest_bidder_name", "total_bids", "bidders", "sold",
            "buyer_id", "buyer_name"};
    // Both statements bind the listing columns in the order above and the id last.
    private static final String SAVE_LISTING_SQL = "INSERT OR REPLACE INTO market_listings ("
            + String.join(", ", LISTING_COLUMNS) + ", id) VALUES (?" + ", ?".repeat(LISTING_COLUMNS.length) + ")";
    /**
     * Joining with " = ?, " and appending " = ?" gives "seller_id = ?, seller_name = ?, …
     * buyer_name = ? WHERE id = ?". Unlike INSERT OR REPLACE, it changes zero rows when no row has
     * that id.
     */
    private static final String UPDATE_LISTING_SQL = "UPDATE market_listings SET "
            + String.join(" = ?, ", LISTING_COLUMNS) + " = ? WHERE id = ?";

    private final MarketPlacePlus plugin;
    private final File dbFile;
    /**
     * Passed to every DriverManager call, so the busy timeout holds for each new connection.
     */
    private final Properties connectionProperties = new Properties();
    /**
     * Ban reasons by player, mirrored from market_bans so that isPlayerBanned, which GUIs call
     * inside sort comparators, needs no query. A ban without a reason is held as "".
     */
    private final Map<UUID, String> bans = new ConcurrentHashMap<>();

    /**
     * Only works out the file path; nothing is opened or created until initialize.
     */
    public DatabaseManager(MarketPlacePlus plugin) {
        this.plugin = plugin;
        this.dbFile = new File(plugin.getDataFolder(), "marketplace.db");
        // Async tasks and the main thread use separate connections; a writer waits for the lock
        // instead of failing with SQLITE_BUSY.
        connectionProperties.setProperty("busy_timeout", "10000");
    }

    /**
     * Creates the database file and every table. Any failure is rethrown as a RuntimeException,
     * which makes the plug-in disable itself.
     */
    public void initialize() {
        String type = plugin.getConfigManager().getDatabaseType();
        // Any other configured type is only warned about; the SQLite file is used regardless.
        if (!"SQLITE".equalsIgnoreCase(type)) {
            plugin.getLogger().warning("database.type " + type + " is not supported, using SQLITE");
        }
        try {
            // The data folder must exist before SQLite can create the file in it; the mkdirs
            // result is not checked, so a failure shows up as an SQLException on connect.
            if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
            // Loads the SQLite JDBC driver; if it is absent the ClassNotFoundException is wrapped
            // and rethrown below.
            Class.forName("org.sqlite.JDBC");
            try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
                // SQLite keeps WAL mode in the database file itself, so setting it here affects
                // every later connection; readers can then proceed while one writer holds the
                // lock.
                stmt.execute("PRAGMA journal_mode=WAL");
                // Its columns are the id plus exactly the names in LISTING_COLUMNS, which the
                // listing statements rely on.
                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS market_listings (id TEXT PRIMARY KEY,"
                        + " seller_id TEXT NOT NULL, seller_name TEXT, item_data TEXT NOT NULL, price REAL NOT NULL,"
                        + " listed_time TEXT NOT NULL, expiry_time TEXT NOT NULL, category TEXT,"
                        + " is_auction INTEGER NOT NULL DEFAULT 0, starting_bid REAL DEFAULT 0, bid_increment REAL DEFAULT 0,"
                        + " current_bid REAL DEFAULT 0, highest_bidder_id TEXT, highest_bidder_name TEXT,"
                        + " total_bids INTEGER DEFAULT 0, bidders TEXT, sold INTEGER NOT NULL DEFAULT 0,"
                        + " buyer_id TEXT, buyer_name TEXT)");
                // Only saveBid writes this table; nothing in this class reads it back.
                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS market_bids (id TEXT PRIMARY KEY,"
                        + " auction_id TEXT NOT NULL, bidder_id TEXT NOT NULL, bidder_name TEXT, amount REAL NOT NULL,"
                        + " bid_time TEXT NOT NULL, winning INTEGER NOT NULL DEFAULT 0)");
                // No primary key: CollectionManager tolerates and cleans up duplicate ids itself.
                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS collection_items (id TEXT NOT NULL,"
                        + " player_id TEXT NOT NULL, item_data TEXT NOT NULL, type TEXT NOT NULL,"
                        + " price REAL NOT NULL DEFAULT 0, added_time TEXT NOT NULL, expiry_time TEXT NOT NULL)");
                // Without a primary key, lookups by collection id would otherwise scan the whole
                // table.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_collection_id ON collection_items(id)");
                // report_time and resolved_time are epoch seconds at UTC, as ReportManager writes them.
                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS market_reports (id TEXT PRIMARY KEY,"
                        + " reporter_id TEXT, reporter_name TEXT, reported_id TEXT, reported_name TEXT,"
                        + " report_type TEXT NOT NULL, target_id TEXT, reason TEXT, details TEXT,"
                        + " report_time INTEGER NOT NULL, status TEXT NOT NULL, resolved_by TEXT,"
                        + " resolved_time INTEGER, resolution TEXT)");
                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS trade_history (id TEXT PRIMARY KEY,"
                        + " seller_id TEXT, seller_name TEXT, buyer_id TEXT, buyer_name TEXT, item_data TEXT,"
                        + " price REAL NOT NULL, quantity INTEGER NOT NULL, trade_time TEXT NOT NULL,"
                        + " trade_type TEXT NOT NULL)");
                // These two indexes serve the "seller_id = ? OR buyer_id = ?" queries and the
                // delete of a player's trades.
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_trade_seller ON trade_history(seller_id)");
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_trade_buyer ON trade_history(buyer_id)");
                // The AUTOINCREMENT id records insertion order, which loadAllPriceHistories
                // replays with ORDER BY id.
                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS price_history (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " item_key TEXT NOT NULL, price REAL NOT NULL, quantity INTEGER NOT NULL,"
                        + " recorded_time TEXT NOT NULL)");
                stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_price_item ON price_history(item_key)");
                // Keyed by player, so setPlayerBalance's INSERT OR REPLACE keeps one row per
                // player.
                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS player_balances (player_id TEXT PRIMARY KEY,"
                        + " balance REAL NOT NULL)");
                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS market_bans (player_id TEXT PRIMARY KEY,"
                        + " reason TEXT, banned_time TEXT NOT NULL)");
                // Ads have no natural key: every saveAdvertisement call adds a new row with a
                // fresh id.
                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS shop_advertisements (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " shop_id TEXT NOT NULL, owner_id TEXT NOT NULL, shop_name TEXT, message TEXT,"
                        + " start_time TEXT NOT NULL, end_time TEXT NOT NULL, cost REAL NOT NULL)");
                // Cleared first so that calling initialize again leaves no cached ban whose row
                // has since been deleted.
                bans.clear();
                try (ResultSet rs = stmt.executeQuery("SELECT player_id, reason FROM market_bans")) {
                    while (rs.next()) {
                        String reason = rs.getString("reason");
                        // A NULL reason is cached as "" so isPlayerBanned, which checks only the
                        // key, still sees the ban.
                        bans.put(UUID.fromString(rs.getString("player_id")), reason == null ? "" : reason);
                    }
                }
            }
            plugin.getLogger().info("Database ready: " + dbFile.getName());
        } catch (ClassNotFoundException | SQLException e) {
            // Wrapping as unchecked lets the failure leave initialize without a throws clause; the
            // original exception stays as the cause.
            throw new RuntimeException("Could not initialize database " + dbFile.getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * No connection stays open between calls, so closing only folds the write-ahead log back into
     * the database file.
     */
    public void close() {
        // Opens a short-lived connection just for the checkpoint; no cached connection exists to
        // close.
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
            // TRUNCATE copies the log's pages into the main file and then empties the log file.
            stmt.execute("PRAGMA wal_checkpoint(TRUNCATE)");
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to checkpoint database on close: " + e.getMessage());
        }
    }

    /**
     * Opens a new connection on each call; the caller must close it.
     */
    public Connection getConnection() throws SQLException {
        // The absolute path keeps the file location independent of the server's working directory.
        return DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath(), connectionProperties);
    }

    // ---- balances (used when economy.use-vault is off) ----

    /**
     * A player with no stored balance has 0.
     */
    public double getPlayerBalance(UUID playerId) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT balance FROM player_balances WHERE player_id = ?")) {
            ps.setString(1, playerId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // A missing row and a failed read both give 0.0, so a caller cannot tell them
                // apart.
                return rs.next() ? rs.getDouble(1) : 0.0;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to read balance of " + playerId + ": " + e.getMessage());
            return 0.0;
        }
    }

    public void setPlayerBalance(UUID playerId, double balance) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT OR REPLACE INTO player_balances (player_id, balance) VALUES (?, ?)")) {
            ps.setString(1, playerId.toString());
            ps.setDouble(2, balance);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to save balance of " + playerId + ": " + e.getMessage());
        }
    }

    // ---- bans ----

    /**
     * Banning again replaces the reason and the time.
     */
    public void banPlayer(UUID playerId, String reason) {
        // The statement replaces an existing row for the player, which also resets banned_time to
        // now.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT OR REPLACE INTO market_bans (player_id, reason, banned_time) VALUES (?, ?, ?)")) {
            ps.setString(1, playerId.toString());
            ps.setString(2, reason);
            ps.setString(3, LocalDateTime.now().toString());
            ps.executeUpdate();
            // The cache changes only after the write succeeds, so a failed ban leaves both the
            // table and the map without the ban.
            bans.put(playerId, reason == null ? "" : reason);
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to ban " + playerId + ": " + e.getMessage());
        }
    }

    public void unbanPlayer(UUID playerId) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("DELETE FROM market_bans WHERE player_id = ?")) {
            ps.setString(1, playerId.toString());
            ps.executeUpdate();
            // Like banPlayer, the cached ban is dropped only once the row is gone.
            bans.remove(playerId);
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to unban " + playerId + ": " + e.getMessage());
        }
    }

    public boolean isPlayerBanned(UUID playerId) {
        // Reads only the in-memory map, so it is cheap enough for sort comparators but knows only
        // of bans made through this class or loaded at initialize.
        return bans.containsKey(playerId);
    }

    /**
     * Null when the player is not banned.
     */
    public String getPlayerBanReason(UUID playerId) {
        // Returns "" for a ban stored without a reason.
        return bans.get(playerId);
    }

    public List<UUID> getBannedPlayers() {
        // A copy, so callers can iterate it while bans change; its order is not defined.
        return new ArrayList<>(bans.keySet());
    }

    // ---- trade history ----

    public void saveTradeHistory(TradeHistory trade) {
        // Keyed by trade id, so saving the same trade twice overwrites the first row.
        String sql = "INSERT OR REPLACE INTO trade_history (id, seller_id, seller_name, buyer_id, buyer_name,"
                + " item_data, price, quantity, trade_time, trade_type) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, trade.getId());
            ps.setString(2, uuidText(trade.getSellerId()));
            ps.setString(3, trade.getSellerName());
            ps.setString(4, uuidText(trade.getBuyerId()));
            ps.setString(5, trade.getBuyerName());
            // Stored item text is reused when the trade carries it, so the row keeps the item
            // exactly as it was captured; otherwise the ItemStack is serialized now.
            ps.setString(6, trade.getSerializedItem() != null ? trade.getSerializedItem()
                    : ItemUtils.serializeItem(trade.getItem()));
            ps.setDouble(7, trade.getPrice());
            ps.setInt(8, trade.getQuantity());
            // Trade times are ISO text, and the ORDER BY trade_time in getPlayerTradeHistory sorts
            // that text.
            ps.setString(9, trade.getTradeTime().toString());
            ps.setString(10, trade.getType().name());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to save trade " + trade.getId() + ": " + e.getMessage());
        }
    }

    /**
     * Removes every trade in which the player was the seller or the buyer.
     */
    public void clearPlayerTradeHistory(UUID playerId) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("DELETE FROM trade_history WHERE seller_id = ? OR buyer_id = ?")) {
            // The same id fills both placeholders, so one statement removes the player's sales and
            // purchases.
            ps.setString(1, playerId.toString());
            ps.setString(2, playerId.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to clear trade history of " + playerId + ": " + e.getMessage());
        }
    }

    public List<TradeHistory> getPlayerTradeHistory(UUID playerId) {
        // -1 is passed through to SQL LIMIT, where SQLite treats a negative limit as no limit.
        return getPlayerTradeHistory(playerId, -1);
    }

    /**
     * Trades where the player sold or bought, newest first, at most limit of them (a negative
     * limit means all). Rows whose item can no longer be deserialized are skipped.
     */
    public List<TradeHistory> getPlayerTradeHistory(UUID playerId, int limit) {
        List<TradeHistory> trades = new ArrayList<>();
        String sql = "SELECT * FROM trade_history WHERE seller_id = ? OR buyer_id = ? ORDER BY trade_time DESC LIMIT ?";
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            ps.setString(2, playerId.toString());
            // With a limit of 10 the ten newest matching rows are read; skipped unreadable rows
            // still count toward those ten, so fewer may be returned.
            ps.setInt(3, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String data = rs.getString("item_data");
                    ItemStack item = ItemUtils.deserializeItem(data);
                    if (item == null) {
                        // The unreadable row is only skipped here; it stays in the table and is
                        // counted by the totals below.
                        plugin.getLogger().warning("Skipping trade " + rs.getString("id") + ": item cannot be read");
                        continue;
                    }
                    // The raw item text is passed along, so saving this trade again stores the
                    // same text instead of re-serializing.
                    trades.add(new TradeHistory(rs.getString("id"), toUuid(rs.getString("seller_id")),
                            rs.getString("seller_name"), toUuid(rs.getString("buyer_id")), rs.getString("buyer_name"),
                            item, data, rs.getDouble("price"), rs.getInt("quantity"),
                            LocalDateTime.parse(rs.getString("trade_time")),
                            TradeHistory.TradeType.valueOf(rs.getString("trade_type"))));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to load trade history of " + playerId + ": " + e.getMessage());
        }
        // If a row fails partway, the trades read before the failure are still returned.
        return trades;
    }

    public int getTotalTransactionCount() {
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM trade_history")) {
            // COUNT(*) always yields one row, so the 0 fallback only covers failures.
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to count trades: " + e.getMessage());
            return 0;
        }
    }

    /**
     * The sum of every trade's total price.
     */
    public double getTotalTransactionVolume() {
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COALESCE(SUM(price), 0) FROM trade_history")) {
            return rs.next() ? rs.getDouble(1) : 0.0;
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to sum trade volume: " + e.getMessage());
            return 0.0;
        }
    }

    // ---- price history ----

    /**
     * Replaces the item's stored points with the history's retained points, in one transaction.
     */
    public void savePriceHistory(PriceHistory history) {
        try (Connection conn = getConnection()) {
            // With auto-commit off, the delete and the inserts commit together, so no reader sees
            // the item with its old points gone and no new ones yet.
            conn.setAutoCommit(false);
            try (PreparedStatement del = conn.prepareStatement("DELETE FROM price_history WHERE item_key = ?");
                 PreparedStatement ins = conn.prepareStatement(
                         "INSERT INTO price_history (item_key, price, quantity, recorded_time) VALUES (?, ?, ?, ?)")) {
                del.setString(1, history.getItemKey());
                del.executeUpdate();
                // A history holding three points leads to one delete for its key and three
                // inserted rows, sent as a single batch.
                for (PriceHistory.PricePoint point : history.getPricePoints()) {
                    ins.setString(1, history.getItemKey());
                    ins.setDouble(2, point.getPrice());
                    ins.setInt(3, point.getQuantity());
                    ins.setString(4, point.getTime().toString());
                    ins.addBatch();
                }
                ins.executeBatch();
                conn.commit();
            } catch (SQLException e) {
                // Rolling back undoes the delete; the rethrow reaches the outer catch, which logs
                // it, and the connection is then closed.
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to save price history " + history.getItemKey() + ": " + e.getMessage());
        }
    }

    /**
     * Rebuilds each history by replaying its stored points in the order they were added, so the
     * lowest, highest and trade count cover only those points.
     */
    public Map<String, PriceHistory> loadAllPriceHistories() {
        // Insertion order is kept, so keys appear in the order of each item's first stored point.
        Map<String, PriceHistory> histories = new LinkedHashMap<>();
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT item_key, price, quantity, recorded_time FROM price_history ORDER BY id")) {
            while (rs.next()) {
                // The first row for a key creates its history from the key; every row, the first
                // included, is then added as a point.
                histories.computeIfAbsent(rs.getString("item_key"), PriceHistory::new).addPricePoint(
                        rs.getDouble("price"), rs.getInt("quantity"), LocalDateTime.parse(rs.getString("recorded_time")));
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to load price histories: " + e.getMessage());
        }
        return histories;
    }

    // ---- advertisements ----

    public void saveAdvertisement(ShopAdvertisement ad) {
        // A plain INSERT with no id: saving the same ad again stores a second row.
        String sql = "INSERT INTO shop_advertisements (shop_id, owner_id, shop_name, message, start_time, end_time, cost)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)";
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, ad.getShopId());
            ps.setString(2, ad.getOwnerId().toString());
            ps.setString(3, ad.getShopName());
            ps.setString(4, ad.getMessage());
            ps.setString(5, ad.getStartTime().toString());
            ps.setString(6, ad.getEndTime().toString());
            ps.setDouble(7, ad.getCost());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to save advertisement for shop " + ad.getShopId() + ": " + e.getMessage());
        }
    }

    /**
     * Ads whose end time has not passed, oldest first.
     */
    public List<ShopAdvertisement> loadActiveAdvertisements() {
        List<ShopAdvertisement> ads = new ArrayList<>();
        // end_time and the bound time are both LocalDateTime text, so the comparison is a text
        // comparison.
        String sql = "SELECT * FROM shop_advertisements WHERE end_time > ? ORDER BY start_time";
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, LocalDateTime.now().toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ShopAdvertisement ad = new ShopAdvertisement(rs.getString("shop_id"),
                            UUID.fromString(rs.getString("owner_id")), rs.getString("shop_name"), rs.getString("message"),
                            LocalDateTime.parse(rs.getString("start_time")), LocalDateTime.parse(rs.getString("end_time")),
                            rs.getDouble("cost"));
                    // Only ads whose isActive returns true are kept, applied on top of the SQL
                    // filter.
                    if (ad.isActive()) ads.add(ad);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to load advertisements: " + e.getMessage());
        }
        // As with the other loaders, a failure returns whatever was read before it.
        return ads;
    }

    // ---- listings and bids ----

    /**
     * Inserts the listing or overwrites the stored row with its whole current state.
     */
    public void saveListing(MarketItem item) {
        // INSERT OR REPLACE by id: a new listing is inserted and an existing one has every column
        // overwritten.
        writeListing(SAVE_LISTING_SQL, item);
    }

    /**
     * Writes the listing's current state over an existing row; a deleted listing stays deleted.
     */
    public void updateListing(MarketItem item) {
        // The UPDATE changes no row when the id is absent, so a listing deleted meanwhile is not
        // brought back.
        writeListing(UPDATE_LISTING_SQL, item);
    }

    /**
     * Shared by both listing statements; the SQL text decides insert-or-replace versus update
     * only.
     */
    private void writeListing(String sql, MarketItem item) {
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, item.getSellerId().toString());
            ps.setString(2, item.getSellerName());
            // Stores the listing's own serialized text, the same text loadAllListings hands back
            // to the MarketItem constructor.
            ps.setString(3, item.getSerializedItem());
            ps.setDouble(4, item.getPrice());
            ps.setString(5, item.getListedTime().toString());
            ps.setString(6, item.getExpiryTime().toString());
            ps.setString(7, item.getCategory());
            ps.setInt(8, item.isAuction() ? 1 : 0);
            ps.setDouble(9, item.getStartingBid());
            ps.setDouble(10, item.getBidIncrement());
            ps.setDouble(11, item.getCurrentBid());
            // No highest bidder is stored as SQL NULL, which toUuid turns back into null on load.
            ps.setString(12, uuidText(item.getHighestBidderId()));
            ps.setString(13, item.getHighestBidderName());
            ps.setInt(14, item.getTotalBids());
            // Bidders are stored as comma-joined UUID text, e.g. two bidders give "A,B"; no
            // bidders give "", which loadAllListings reads as an empty list.
            ps.setString(15, item.getBidders().stream().map(UUID::toString).collect(Collectors.joining(",")));
            ps.setInt(16, item.isSold() ? 1 : 0);
            ps.setString(17, uuidText(item.getBuyerId()));
            ps.setString(18, item.getBuyerName());
            // The id goes last, matching the trailing id column of the insert and the WHERE id = ?
            // of the update.
            ps.setString(19, item.getId());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to save listing " + item.getId() + ": " + e.getMessage());
        }
    }

    public void deleteListing(String id) {
        // A single id goes through the same batched transaction as many.
        deleteListings(List.of(id));
    }

    public void deleteListings(List<String> ids) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("DELETE FROM market_listings WHERE id = ?")) {
            // Auto-commit is turned off after preparing, so every delete in the batch commits
            // together; ids with no row simply delete nothing.
            conn.setAutoCommit(false);
            for (String id : ids) {
                ps.setString(1, id);
                ps.addBatch();
            }
            ps.executeBatch();
            conn.commit();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to delete listings " + ids + ": " + e.getMessage());
        }
    }

    /**
     * Every stored listing, sold ones included, with its auction and bid state. Rows whose item can
     * no longer be deserialized are skipped and left in the table.
     */
    public List<MarketItem> loadAllListings() {
        List<MarketItem> items = new ArrayList<>();
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM market_listings ORDER BY listed_time")) {
            while (rs.next()) {
                String id = rs.getString("id");
                String data = rs.getString("item_data");
                // A null result means the stored text no longer yields an item; the row is skipped
                // but stays in the table.
                ItemStack stack = ItemUtils.deserializeItem(data);
                if (stack == null) {
                    plugin.getLogger().warning("Skipping listing " + id + ": item cannot be read");
                    continue;
                }
                // seller_id is parsed without a null check because the column is NOT NULL; the raw
                // item text is kept on the listing for later saves.
                MarketItem item = new MarketItem(id, UUID.fromString(rs.getString("seller_id")),
                        rs.getString("seller_name"), stack, rs.getDouble("price"),
                        LocalDateTime.parse(rs.getString("listed_time")), LocalDateTime.parse(rs.getString("expiry_time")),
                        rs.getString("category"), data);
                // Bid columns are read only for auction rows; for other rows their stored defaults
                // are ignored.
                if (rs.getInt("is_auction") == 1) {
                    item.enableAuction(rs.getDouble("starting_bid"), rs.getDouble("bid_increment"));
                    String bidders = rs.getString("bidders");
                    item.restoreBidState(rs.getDouble("current_bid"), toUuid(rs.getString("highest_bidder_id")),
                            rs.getString("highest_bidder_name"), rs.getInt("total_bids"),
                            bidders == null || bidders.isEmpty() ? List.of()
                                    : Arrays.stream(bidders.split(",")).map(UUID::fromString).toList());
                }
                // Sold state is applied after any auction state, with buyer id and name possibly
                // NULL.
                if (rs.getInt("sold") == 1) {
                    item.markAsSold(toUuid(rs.getString("buyer_id")), rs.getString("buyer_name"));
                }
                items.add(item);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to load listings: " + e.getMessage());
        }
        return items;
    }

    /**
     * Bids are kept as a record only; the listing row holds the auction's current state.
     */
    public void saveBid(Bid bid) {
        // Keyed by bid id, so saving the same bid again, for instance with a changed winning flag,
        // overwrites the row.
        String sql = "INSERT OR REPLACE INTO market_bids (id, auction_id, bidder_id, bidder_name, amount, bid_time, winning)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)";
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, bid.getId());
            ps.setString(2, bid.getAuctionId());
            ps.setString(3, bid.getBidderId().toString());
            ps.setString(4, bid.getBidderName());
            ps.setDouble(5, bid.getAmount());
            ps.setString(6, bid.getTime().toString());
            ps.setInt(7, bid.isWinning() ? 1 : 0);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to save bid " + bid.getId() + ": " + e.getMessage());
        }
    }

    /**
     * Deletes the listings and files their items into collection_items, in the same row format as
     * CollectionManager, as one transaction. Returns false, with nothing changed, on any failure.
     */
    public boolean processExpiredListingsTransaction(List<String> listingIds, List<CollectableItem> items) {
        try (Connection conn = getConnection()) {
            // Auto-commit off makes the deletes and the inserts one unit, so an item can never be
            // both listed and in a collection box, or in neither.
            conn.setAutoCommit(false);
            try (PreparedStatement del = conn.prepareStatement("DELETE FROM market_listings WHERE id = ?");
                 PreparedStatement ins = conn.prepareStatement("INSERT INTO collection_items"
                         + " (id, player_id, item_data, type, price, added_time, expiry_time) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                for (String id : listingIds) {
                    del.setString(1, id);
                    del.addBatch();
                }
                for (CollectableItem item : items) {
                    // The columns and their text forms match what CollectionManager writes, so it
                    // can read and clean up these rows like its own.
                    ins.setString(1, item.getId().toString());
                    ins.setString(2, item.getPlayerId().toString());
                    ins.setString(3, ItemUtils.serializeItem(item.getItemStack()));
                    ins.setString(4, item.getType().name());
                    ins.setDouble(5, item.getPrice());
                    ins.setString(6, item.getAddedTime().toString());
                    // Expiry uses CollectionManager's own time format rather than toString, so its
                    // expiry comparisons work on these rows.
                    ins.setString(7, MPP.marketPlacePlus.managers.CollectionManager.toSqlTime(item.getExpiryTime()));
                    ins.addBatch();
                }
                // Both batches run inside the same transaction, so their relative order does not
                // change the committed result.
                del.executeBatch();
                ins.executeBatch();
                conn.commit();
                // True only once the commit has succeeded.
                return true;
            } catch (SQLException e) {
                // Rollback leaves both tables as they were; the rethrow lets the outer catch log
                // it and return false.
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to move expired listings " + listingIds + " to collection: " + e.getMessage());
            return false;
        }
    }

    /**
     * Keeps optional player ids as SQL NULL instead of failing on a null UUID.
     */
    private static String uuidText(UUID id) {
        return id == null ? null : id.toString();
    }

    /**
     * The reverse of uuidText: NULL columns become null instead of a parse error.
     */
    private static UUID toUuid(String text) {
        return text == null ? null : UUID.fromString(text);
    }
}
