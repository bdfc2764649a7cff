/*
 * Keeps each player's collection box, the items handed back from expired or cancelled listings,
 * sales, auctions and shops, in per-player in-memory lists mirrored to the collection_items SQL
 * table. The add methods check capacity and duplicates, insert rows into the database first, and
 * only append to memory after the insert succeeds; removeItem likewise deletes the row before
 * dropping the in-memory entry, so a failed write leaves memory unchanged. The constructor loads
 * all unexpired rows once, pruning duplicate rows, then schedules an asynchronous task that
 * deletes expired items and re-inserts any unexpired in-memory item missing from the table. Expiry
 * times are converted between local time and UTC text so that SQL comparisons against
 * datetime('now') work.
 */
package MPP.marketPlacePlus.managers;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.models.CollectableItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class CollectionManager {
    private final MarketPlacePlus plugin;
    /**
     * Values are CopyOnWriteArrayLists, so readers that are not synchronized, such as
     * getPlayerItems, getItemCount and the cleanup task, can iterate while synchronized writers
     * add or remove entries. Expired items can remain in these lists until cleanup runs, which is
     * why every reader filters on isExpired.
     */
    private final Map<UUID, List<CollectableItem>> playerCollections;
    /**
     * Epoch milliseconds of the last batched notification per player; written and read by
     * addItemsWithDuplicateCheck and the public shouldNotifyPlayer and updateLastNotificationTime
     * pair.
     */
    private final Map<UUID, Long> lastNotificationTime;
    /**
     * 60000 ms is one minute; a notification is allowed only when strictly more than this has
     * passed since the last one.
     */
    private static final long NOTIFICATION_COOLDOWN = 60000;
    /**
     * Guards loadCollections against running twice and filling memory with a second copy of every
     * row; reload resets it before loading again.
     */
    private boolean loaded = false;
    /**
     * Same text layout as SQLite's datetime('now'), so stored expiry strings sort and compare
     * correctly as plain text.
     */
    private static final DateTimeFormatter SQL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    
    public CollectionManager(MarketPlacePlus plugin) {
        this.plugin = plugin;
        this.playerCollections = new ConcurrentHashMap<>();
        this.lastNotificationTime = new ConcurrentHashMap<>();
        
        // Loading runs synchronously in the constructor, so memory is filled before the first
        // scheduled cleanup or sync check can run.
        loadCollections();
        startCleanupTask();
    }

    public void addItem(UUID playerId, ItemStack item, CollectableItem.CollectionType type, double price) {
        // Convenience overload that always messages the player when the add succeeds.
        addItem(playerId, item, type, price, true);
    }

    /**
     * Steps run in a fixed order: capacity check, duplicate check, database insert, memory append,
     * then messages. Returning early at any step leaves both the table and memory untouched.
     */
    public synchronized void addItem(UUID playerId, ItemStack item, CollectableItem.CollectionType type, double price, boolean sendMessage) {
        // Falls back to 100 when the config has no value. Only unexpired items count toward it, so
        // expired leftovers still in memory do not take slots; with 100 unexpired items a new add
        // is rejected and the player gets the box-full message.
        int maxItems = plugin.getConfig().getInt("collection.max-items", 100);
        
        int currentCount = getItemCount(playerId);
        if (currentCount >= maxItems) {
            plugin.getLogger().warning("Collection box full for player: " + playerId + " (max: " + maxItems + ")");
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                plugin.getLanguageManager().send(player, "collection.box-full");
            }
            return;
        }
        
        // A duplicate is an unexpired entry of the same type whose serialized item matches
        // exactly; the same item under a different type is still accepted.
        if (!verifyItemNotDuplicateLocked(playerId, item, type)) {
            plugin.getLogger().warning("Attempted to add duplicate item to collection for player: " + playerId);
            return;
        }
        
        CollectableItem collectable = new CollectableItem(playerId, item, type, price);
        
        // The row must be stored before memory changes, so an item the database refused is never
        // handed out from memory and lost on the next load.
        if (!saveItemToDatabase(collectable)) {
            plugin.getLogger().severe("Failed to save item to database, aborting add");
            return;
        }
        
        playerCollections.computeIfAbsent(playerId, k -> new CopyOnWriteArrayList<>()).add(collectable);
        
        if (sendMessage) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null && player.isOnline()) {
                String message = formatCollectionMessage(type, item, price);
                player.sendMessage(message);
                plugin.getLanguageManager().send(player, "collection.use-collect");
                // The count passed here already includes the item just added.
                plugin.getNotificationManager().notifyCollectionReady(player, getItemCount(playerId));
            }
        }
    }

    /**
     * Bulk variant of addItem that keeps only as many items as there are free slots, drops
     * duplicates, and stores the rest in one transaction. Unlike addItem, a full box only logs a
     * warning and sends the player nothing.
     */
    public synchronized void addItems(UUID playerId, List<ItemStack> items, CollectableItem.CollectionType type, double price) {
        if (items.isEmpty()) return;
        
        int maxItems = plugin.getConfig().getInt("collection.max-items", 100);
        
        int currentCount = getItemCount(playerId);
        // Example: max 100 with 97 unexpired items leaves 3 slots, so of 5 incoming items only the
        // first 3 go on to the duplicate check.
        int availableSlots = maxItems - currentCount;
        
        if (availableSlots <= 0) {
            plugin.getLogger().warning("Collection box full for player: " + playerId);
            return;
        }
        
        if (items.size() > availableSlots) {
            items = items.subList(0, availableSlots);
        }
        
        // The default list is only read here and is not put into the map.
        List<CollectableItem> existingItems = playerCollections.getOrDefault(playerId, new CopyOnWriteArrayList<>());
        Set<String> existingItemHashes = new HashSet<>();
        for (CollectableItem existing : existingItems) {
            if (existing.getType() == type && !existing.isExpired()) {
                // Key is the serialized item plus the type name, the same form
                // verifyItemNotDuplicateLocked compares.
                String hash = MPP.marketPlacePlus.utils.ItemUtils.serializeItem(existing.getItemStack()) + "_" + existing.getType();
                existingItemHashes.add(hash);
            }
        }
        
        List<CollectableItem> collectables = new ArrayList<>();
        List<ItemStack> actuallyNewItems = new ArrayList<>();
        for (ItemStack item : items) {
            String hash = MPP.marketPlacePlus.utils.ItemUtils.serializeItem(item) + "_" + type;
            if (!existingItemHashes.contains(hash)) {
                CollectableItem collectable = new CollectableItem(playerId, item, type, price);
                collectables.add(collectable);
                actuallyNewItems.add(item);
                // Adding the new key also filters repeats inside the incoming list itself: two
                // identical stacks in one call store only the first.
                existingItemHashes.add(hash);
            } else {
                plugin.getLogger().warning("Skipped duplicate item in addItems() for player: " + playerId);
            }
        }
        
        if (collectables.isEmpty()) {
            return;
        }
        
        // saveItemsToDatabase inserts the whole batch in one transaction and returns false if any
        // row fails, so memory is updated only when every row was written.
        if (!saveItemsToDatabase(collectables)) {
            plugin.getLogger().severe("Failed to save items to database, aborting add to prevent inconsistency");
            return;
        }
        
        playerCollections.computeIfAbsent(playerId, k -> new CopyOnWriteArrayList<>()).addAll(collectables);
        
        Player player = Bukkit.getPlayer(playerId);
        if (player != null && player.isOnline()) {
            // One new item gets the detailed per-type message; two or more get a single count
            // message instead of one line each.
            if (actuallyNewItems.size() == 1) {
                String message = formatCollectionMessage(type, actuallyNewItems.get(0), price);
                player.sendMessage(message);
            } else if (actuallyNewItems.size() > 1) {
                plugin.getLanguageManager().send(player, "ext.collection.items-added", "count", actuallyNewItems.size());
            }
            // Notify once about new items in collection-box
            if (!actuallyNewItems.isEmpty()) {
                plugin.getLanguageManager().send(player, "ext.auction.use-collect-retrieve");
                plugin.getNotificationManager().notifyCollectionReady(player, getItemCount(playerId));
            }
        }
    }

    /**
     * Same dedup-and-batch flow as addItems, but with no capacity limit, duplicates skipped
     * without logging, and player messages throttled by the one-minute cooldown. The items are
     * always stored; only the messages are suppressed. Example: notified at time t, a call at
     * t+30000 ms stores items silently, while a call at t+61000 ms notifies and resets the timer.
     */
    public synchronized void addItemsWithDuplicateCheck(UUID playerId, List<ItemStack> items, CollectableItem.CollectionType type, double price) {
        if (items.isEmpty()) return;
        
        List<CollectableItem> existingItems = playerCollections.getOrDefault(playerId, new CopyOnWriteArrayList<>());
        Set<String> existingItemHashes = new HashSet<>();
        for (CollectableItem existing : existingItems) {
            if (existing.getType() == type && !existing.isExpired()) {
                String hash = MPP.marketPlacePlus.utils.ItemUtils.serializeItem(existing.getItemStack()) + "_" + existing.getType();
                existingItemHashes.add(hash);
            }
        }
        
        List<CollectableItem> newItems = new ArrayList<>();
        List<ItemStack> actuallyNewItems = new ArrayList<>();
        for (ItemStack item : items) {
            String hash = MPP.marketPlacePlus.utils.ItemUtils.serializeItem(item) + "_" + type;
            if (!existingItemHashes.contains(hash)) {
                CollectableItem collectable = new CollectableItem(playerId, item, type, price);
                newItems.add(collectable);
                actuallyNewItems.add(item);
                existingItemHashes.add(hash);
            }
        }
        
        if (newItems.isEmpty()) {
            return;
        }
        
        if (!saveItemsToDatabase(newItems)) {
            plugin.getLogger().severe("Failed to save items with duplicate check to database, aborting to prevent inconsistency");
            return;
        }
        
        playerCollections.computeIfAbsent(playerId, k -> new CopyOnWriteArrayList<>()).addAll(newItems);
        
        Player player = Bukkit.getPlayer(playerId);
        if (player != null && player.isOnline()) {
            // Check notification cooldown to prevent spam
            Long lastNotified = lastNotificationTime.get(playerId);
            long now = System.currentTimeMillis();
            
            // A null entry means the player was never notified since load or reload, so the first
            // batch always notifies.
            if (lastNotified == null || now - lastNotified > NOTIFICATION_COOLDOWN) {
                if (actuallyNewItems.size() == 1) {
                    String message = formatCollectionMessage(type, actuallyNewItems.get(0), price);
                    player.sendMessage(message);
                } else {
                    plugin.getLanguageManager().send(player, "ext.collection.items-added", "count", actuallyNewItems.size());
                }
                plugin.getLanguageManager().send(player, "ext.auction.use-collect-retrieve");
                plugin.getNotificationManager().notifyCollectionReady(player, getItemCount(playerId));
                // Mark notification time after sending
                lastNotificationTime.put(playerId, now);
            }
        }
    }

    /**
     * Returns a new list of unexpired items, newest first; changing it does not affect the stored
     * collection.
     */
    public List<CollectableItem> getPlayerItems(UUID playerId) {
        return playerCollections.getOrDefault(playerId, new ArrayList<>()).stream()
                .filter(item -> !item.isExpired())
                .sorted(Comparator.comparing(CollectableItem::getAddedTime).reversed())
                .collect(Collectors.toList());
    }

    /**
     * Deletes the database row before touching memory, so if the delete fails the item stays
     * collectable and the caller is told not to hand it out. Returns true once the row is gone,
     * even when the memory removal afterwards finds nothing.
     */
    public synchronized boolean removeItem(UUID playerId, UUID itemId) {
        List<CollectableItem> items = playerCollections.get(playerId);
        if (items == null) {
            plugin.getLogger().warning("Attempted to remove item " + itemId + " but player " + playerId + " has no items in memory");
            return false;
        }
        
        CollectableItem foundItem = items.stream()
                .filter(item -> item.getId().equals(itemId))
                .findFirst()
                .orElse(null);
        
        if (foundItem == null) {
            plugin.getLogger().warning("Attempted to remove item " + itemId + " but it doesn't exist in memory for player " + playerId);
            return false;
        }
        
        if (!removeItemFromDatabase(itemId)) {
            plugin.getLogger().severe("Failed to remove item " + itemId + " from database, aborting to prevent duplication!");
            return false;
        }
        
        // Removes every entry with this id, not just the first one found above.
        boolean removedFromMemory = items.removeIf(item -> item.getId().equals(itemId));
        if (!removedFromMemory) {
            plugin.getLogger().severe("Critical: Item " + itemId + " was removed from DB but failed to remove from memory! This may cause sync issues.");
        }
        
        // Empty lists are dropped from the map; computeIfAbsent in the add methods recreates them
        // when needed.
        if (items.isEmpty()) {
            playerCollections.remove(playerId);
        }
        
        return true;
    }

    /**
     * Counts only unexpired entries, so the number can fall between calls without any removal.
     */
    public int getItemCount(UUID playerId) {
        return (int) playerCollections.getOrDefault(playerId, new ArrayList<>()).stream()
                .filter(item -> !item.isExpired())
                .count();
    }

    /**
     * Moves items, newest first, into the player's inventory while it still has an empty slot,
     * then reports how many were collected and how many remain. The loop stops at the first point
     * where the inventory has no empty slot.
     */
    public void tryAutoCollect(Player player) {
        UUID playerId = player.getUniqueId();
        List<CollectableItem> items = getPlayerItems(playerId);
        
        if (items.isEmpty()) return;
        
        int collected = 0;
        List<CollectableItem> successfullyCollected = new ArrayList<>();
        
        for (CollectableItem collectableItem : items) {
            // firstEmpty returns -1 when no slot is empty.
            if (player.getInventory().firstEmpty() == -1) break;
            
            // An item is given only after removeItem succeeds, so a failed database delete skips
            // that item instead of giving it out while it stays in the box.
            if (removeItem(playerId, collectableItem.getId())) {
                // The copy, not the stored stack, is what goes through clearItemUUID and into the
                // inventory.
                ItemStack itemToGive = collectableItem.getItemStack().clone();
                MPP.marketPlacePlus.utils.AntiScamUtils.clearItemUUID(itemToGive, plugin);
                player.getInventory().addItem(itemToGive);
                successfullyCollected.add(collectableItem);
                collected++;
            } else {
                plugin.getLogger().severe("Failed to remove item " + collectableItem.getId() + " for player " + playerId + ", skipping to prevent duplication!");
            }
        }
        
        if (collected > 0) {
            plugin.getLanguageManager().send(player, "ext.collection.auto-collected", "count", collected);
        }
        
        // Counts what did not fit or failed to remove, and drives the reminder to collect
        // manually.
        int remaining = getItemCount(playerId);
        if (remaining > 0) {
            plugin.getLanguageManager().send(player, "ext.collection.still-have", "count", remaining);
            // Remind player how to collect from collection-box
            plugin.getLanguageManager().send(player, "ext.auction.use-collect-retrieve");
        }
    }

    /**
     * Reads every unexpired row oldest first and rebuilds the in-memory map. Rows with an already
     * seen id, or with the same player, serialized item and type as an earlier row, are skipped
     * and queued for deletion, so the oldest copy wins. On an SQLException whatever loaded before
     * the error stays, and loaded is still set.
     */
    private synchronized void loadCollections() {
        if (loaded) {
            plugin.getLogger().warning("Collections already loaded, skipping duplicate load to prevent duplication!");
            return;
        }
        
        playerCollections.clear();
        
        // expiry_time is stored in the same UTC text layout as datetime('now'), so this text
        // comparison orders the times correctly.
        String sql = "SELECT * FROM collection_items WHERE expiry_time > datetime('now') ORDER BY added_time ASC";
        
        Map<String, CollectableItem> uniqueItems = new HashMap<>();
        List<UUID> duplicatesToRemove = new ArrayList<>();
        Set<UUID> loadedIds = new HashSet<>();
        
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            
            while (rs.next()) {
                UUID id = UUID.fromString(rs.getString("id"));
                if (loadedIds.contains(id)) {
                    plugin.getLogger().warning("Skipping duplicate ID in database: " + id);
                    duplicatesToRemove.add(id);
                    continue;
                }
                loadedIds.add(id);
                
                UUID playerId = UUID.fromString(rs.getString("player_id"));
                ItemStack item = MPP.marketPlacePlus.utils.ItemUtils.deserializeItem(rs.getString("item_data"));
                CollectableItem.CollectionType type = CollectableItem.CollectionType.valueOf(rs.getString("type"));
                double price = rs.getDouble("price");
                // added_time is written with LocalDateTime.toString, an ISO form with a T
                // separator, so it is parsed without the SQL_TIME pattern.
                LocalDateTime addedTime = LocalDateTime.parse(rs.getString("added_time"));
                // Converts the stored UTC text back to local time so isExpired compares like with
                // like.
                LocalDateTime expiryTime = fromSqlTime(rs.getString("expiry_time"));
                
                // Includes the player id because this map spans all players, while the in-memory
                // checks work on one player's list.
                String uniqueKey = playerId + "_" + MPP.marketPlacePlus.utils.ItemUtils.serializeItem(item) + "_" + type;
                if (uniqueItems.containsKey(uniqueKey)) {
                    duplicatesToRemove.add(id);
                    plugin.getLogger().warning("Found duplicate collection item for player " + playerId + 
                            " (same item, different entry), removing duplicate with ID: " + id);
                    continue;
                }
                
                CollectableItem collectable = new CollectableItem(
                    id, playerId, item, type, price, addedTime, expiryTime
                );
                
                uniqueItems.put(uniqueKey, collectable);
                playerCollections.computeIfAbsent(playerId, k -> new CopyOnWriteArrayList<>()).add(collectable);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to load collection items: " + e.getMessage());
            e.printStackTrace();
        }
        
        if (!duplicatesToRemove.isEmpty()) {
            // Runs after the result set is closed, using a separate connection.
            removeDuplicatesFromDatabase(duplicatesToRemove);
            plugin.getLogger().warning("Cleaned up " + duplicatesToRemove.size() + " duplicate collection items from database.");
        }
        
        loaded = true;
        plugin.getLogger().info("Loaded " + uniqueItems.size() + " collection items for " + 
                playerCollections.size() + " players.");
    }

    /**
     * Expiry times are stored at UTC as "yyyy-MM-dd HH:mm:ss", the form of SQLite's datetime('now'),
     * so the queries compare them as times.
     */
    public static String toSqlTime(LocalDateTime time) {
        // Treats the value as system local time and shifts it to UTC before formatting, dropping
        // fractions of a second. Example: 14:00:00.5 on a server at UTC+2 becomes "… 12:00:00".
        return time.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).format(SQL_TIME);
    }

    private static LocalDateTime fromSqlTime(String text) {
        // Inverse of toSqlTime: parses UTC text and returns the matching system local time.
        return LocalDateTime.parse(text, SQL_TIME).atZone(ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
    }

    /**
     * Inserts one row with the connection's default commit mode and returns false on any
     * SQLException; callers decide whether to abort or just log.
     */
    private boolean saveItemToDatabase(CollectableItem item) {
        String sql = "INSERT INTO collection_items (id, player_id, item_data, type, price, added_time, expiry_time) VALUES (?, ?, ?, ?, ?, ?, ?)";
        
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, item.getId().toString());
            stmt.setString(2, item.getPlayerId().toString());
            stmt.setString(3, MPP.marketPlacePlus.utils.ItemUtils.serializeItem(item.getItemStack()));
            stmt.setString(4, item.getType().name());
            stmt.setDouble(5, item.getPrice());
            // Stored in ISO form, unlike expiry_time; only expiry_time is compared in SQL.
            stmt.setString(6, item.getAddedTime().toString());
            stmt.setString(7, toSqlTime(item.getExpiryTime()));
            
            stmt.executeUpdate();
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to save collection item: " + e.getMessage());
            return false;
        }
    }

    /**
     * Inserts all rows as one batch inside a single transaction. Returns true for an empty list
     * without opening a connection.
     */
    private boolean saveItemsToDatabase(List<CollectableItem> items) {
        if (items.isEmpty()) return true;
        
        String sql = "INSERT INTO collection_items (id, player_id, item_data, type, price, added_time, expiry_time) VALUES (?, ?, ?, ?, ?, ?, ?)";
        
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            // Autocommit is turned off so that the batch commits or rolls back as a whole.
            conn.setAutoCommit(false);
            
            for (CollectableItem item : items) {
                stmt.setString(1, item.getId().toString());
                stmt.setString(2, item.getPlayerId().toString());
                stmt.setString(3, MPP.marketPlacePlus.utils.ItemUtils.serializeItem(item.getItemStack()));
                stmt.setString(4, item.getType().name());
                stmt.setDouble(5, item.getPrice());
                stmt.setString(6, item.getAddedTime().toString());
                stmt.setString(7, toSqlTime(item.getExpiryTime()));
                stmt.addBatch();
            }
            
            int[] results = stmt.executeBatch();
            for (int result : results) {
                // A driver may report a failed statement as EXECUTE_FAILED instead of throwing;
                // either way the batch is rolled back.
                if (result == Statement.EXECUTE_FAILED) {
                    conn.rollback();
                    conn.setAutoCommit(true);
                    plugin.getLogger().severe("Failed to save some collection items in batch, rolled back transaction");
                    return false;
                }
            }
            
            conn.commit();
            // Autocommit is restored before try-with-resources closes the connection.
            conn.setAutoCommit(true);
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to save collection items batch: " + e.getMessage());
            e.printStackTrace();
            try (Connection rollbackConn = plugin.getDatabaseManager().getConnection()) {
                rollbackConn.rollback();
                rollbackConn.setAutoCommit(true);
            } catch (SQLException ex) {
                plugin.getLogger().severe("Failed to rollback transaction: " + ex.getMessage());
            }
            return false;
        }
    }

    /**
     * Deletes one row in its own transaction. Zero deleted rows counts as failure, so removeItem
     * refuses to give out an item whose row is already gone.
     */
    private boolean removeItemFromDatabase(UUID itemId) {
        String sql = "DELETE FROM collection_items WHERE id = ?";
        
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            conn.setAutoCommit(false);
            
            stmt.setString(1, itemId.toString());
            int rowsDeleted = stmt.executeUpdate();
            
            if (rowsDeleted == 0) {
                conn.rollback();
                plugin.getLogger().warning("Failed to delete collection item from database: " + itemId);
                conn.setAutoCommit(true);
                return false;
            }
            
            conn.commit();
            conn.setAutoCommit(true);
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to remove collection item: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Best-effort deletion of the rows queued by loadCollections; errors are only logged and the
     * load still finishes.
     */
    private void removeDuplicatesFromDatabase(List<UUID> itemIds) {
        if (itemIds.isEmpty()) return;
        
        String sql = "DELETE FROM collection_items WHERE id = ?";
        
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            for (UUID itemId : itemIds) {
                stmt.setString(1, itemId.toString());
                stmt.addBatch();
            }
            
            int[] results = stmt.executeBatch();
            int totalDeleted = 0;
            for (int result : results) {
                // Counts statements that reported at least one deleted row; a driver result of
                // SUCCESS_NO_INFO (-2) is not counted.
                if (result > 0) {
                    totalDeleted++;
                }
            }
            plugin.getLogger().info("Removed " + totalDeleted + " duplicate items from database.");
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to remove duplicate collection items: " + e.getMessage());
        }
    }

    /**
     * Collects the already expired in-memory entries first, deletes all expired rows in SQL, and
     * only then drops those entries from memory, so memory is left as it was when the delete
     * throws. Lists emptied here stay in the map.
     */
    private void cleanupExpiredItems() {
        List<CollectableItem> expiredInMemory = new ArrayList<>();
        for (List<CollectableItem> items : playerCollections.values()) {
            for (CollectableItem item : items) {
                if (item.isExpired()) {
                    expiredInMemory.add(item);
                }
            }
        }
        
        // Uses the same UTC text comparison as the load query.
        String sql = "DELETE FROM collection_items WHERE expiry_time <= datetime('now')";
        
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            int deleted = stmt.executeUpdate();
            if (deleted > 0) {
                plugin.getLogger().info("Cleaned up " + deleted + " expired collection items from database");
            }
            
            for (CollectableItem expired : expiredInMemory) {
                List<CollectableItem> playerItems = playerCollections.get(expired.getPlayerId());
                if (playerItems != null) {
                    playerItems.remove(expired);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to cleanup expired items from database: " + e.getMessage());
        }
    }

    private void startCleanupTask() {
        // Runs off the main server thread, first after 72000 ticks and then every 72000 ticks,
        // which is an hour at the standard 20 ticks per second.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            cleanupExpiredItems();
            verifyDatabaseSync();
        }, 72000L, 72000L);
    }

    /**
     * Builds a hard-coded message with § colour codes instead of a language key, naming the item
     * by its material. Example: DIAMOND_SWORD sold for 12.5 gives "diamond sword" and "$12.50"; an
     * item's custom display name is not used.
     */
    private String formatCollectionMessage(CollectableItem.CollectionType type, ItemStack item, double price) {
        String itemName = item.getType().name().replace("_", " ").toLowerCase();
        
        switch (type) {
            case EXPIRED_LISTING:
                return "§eYour listing for §f" + itemName + " §ehas expired and was added to your collection box!";
            case SOLD_ITEM:
                return "§aYour §f" + itemName + " §asold for §6$" + String.format("%.2f", price) + "§a! Money has been added to your balance.";
            case AUCTION_WON:
                return "§a§lCongratulations! §aYou won the auction for §f" + itemName + "§a! Item added to collection box.";
            case OUTBID_RETURN:
                return "§cYou were outbid! Your bid of §6$" + String.format("%.2f", price) + " §chas been returned.";
            case CANCELLED_LISTING:
                return "§eYour listing was cancelled and the item was added to your collection box.";
            case SHOP_RETURN:
                return "§eAn item from your shop was returned to your collection box.";
            default:
                return "§eAn item was added to your collection box!";
        }
    }

    /**
     * Same rule as the cooldown in addItemsWithDuplicateCheck, for callers that send their own
     * notifications and then call updateLastNotificationTime.
     */
    public boolean shouldNotifyPlayer(UUID playerId) {
        Long lastNotified = lastNotificationTime.get(playerId);
        if (lastNotified == null) {
            return true;
        }
        return System.currentTimeMillis() - lastNotified > NOTIFICATION_COOLDOWN;
    }

    public void updateLastNotificationTime(UUID playerId) {
        lastNotificationTime.put(playerId, System.currentTimeMillis());
    }

    /**
     * Returns false when an unexpired entry of the same type has the same serialized item; a
     * player with no list, or an empty one, always passes.
     */
    private boolean verifyItemNotDuplicateLocked(UUID playerId, ItemStack item, CollectableItem.CollectionType type) {
        List<CollectableItem> playerItems = playerCollections.get(playerId);
        if (playerItems == null || playerItems.isEmpty()) {
            return true;
        }
        
        String itemHash = MPP.marketPlacePlus.utils.ItemUtils.serializeItem(item) + "_" + type;
        for (CollectableItem existing : playerItems) {
            if (existing.getType() == type && !existing.isExpired()) {
                String existingHash = MPP.marketPlacePlus.utils.ItemUtils.serializeItem(existing.getItemStack()) + "_" + existing.getType();
                if (itemHash.equals(existingHash)) {
                    return false;
                }
            }
        }
        
        return true;
    }

    /**
     * Each add and remove already writes its own rows, so saving only runs the sync check, which
     * re-inserts unexpired in-memory items missing from the table.
     */
    public void saveAll() {
        verifyDatabaseSync();
        plugin.getLogger().info("Collection data is automatically saved to database");
    }

    /**
     * loaded is reset first; otherwise loadCollections would skip and leave the map empty.
     * Notification cooldowns are cleared too.
     */
    public synchronized void reload() {
        loaded = false;
        playerCollections.clear();
        lastNotificationTime.clear();
        loadCollections();
    }

    /**
     * Appends to memory only, with no database insert, capacity check or duplicate check; while
     * unexpired and absent from the table, a later verifyDatabaseSync inserts it.
     */
    public synchronized void addItemDirectToMemory(UUID playerId, CollectableItem item) {
        playerCollections.computeIfAbsent(playerId, k -> new CopyOnWriteArrayList<>()).add(item);
    }

    /**
     * Repairs in one direction: unexpired items in memory whose id is missing from the table are
     * inserted again one by one, while unexpired rows missing from memory are only counted and
     * logged.
     */
    public synchronized void verifyDatabaseSync() {
        String sql = "SELECT id, player_id FROM collection_items WHERE expiry_time > datetime('now')";
        Set<UUID> databaseIds = new HashSet<>();
        
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            
            while (rs.next()) {
                UUID id = UUID.fromString(rs.getString("id"));
                databaseIds.add(id);
            }
            
            List<CollectableItem> itemsToResave = new ArrayList<>();
            for (List<CollectableItem> items : playerCollections.values()) {
                for (CollectableItem item : items) {
                    // Expired items are excluded since the query above already leaves out their
                    // rows.
                    if (!item.isExpired() && !databaseIds.contains(item.getId())) {
                        itemsToResave.add(item);
                    }
                }
            }
            
            if (!itemsToResave.isEmpty()) {
                plugin.getLogger().warning("Found " + itemsToResave.size() + " items in memory but not in database - re-saving to database");
                for (CollectableItem item : itemsToResave) {
                    if (!saveItemToDatabase(item)) {
                        plugin.getLogger().severe("Failed to re-save item " + item.getId() + " to database");
                    }
                }
            }
            
            Set<UUID> inDbNotInMemory = new HashSet<>(databaseIds);
            Set<UUID> memoryIds = new HashSet<>();
            for (List<CollectableItem> items : playerCollections.values()) {
                for (CollectableItem item : items) {
                    if (!item.isExpired()) {
                        memoryIds.add(item.getId());
                    }
                }
            }
            // What remains are ids present in the table but absent from memory.
            inDbNotInMemory.removeAll(memoryIds);
            
            if (!inDbNotInMemory.isEmpty()) {
                plugin.getLogger().info("Found " + inDbNotInMemory.size() + " items in database but not in memory - will be loaded on next restart");
            }
            
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to verify database sync: " + e.getMessage());
        }
    }
}
