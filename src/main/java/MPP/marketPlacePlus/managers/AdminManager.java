/*
 * Carries out market moderation for admin players. Each action checks a permission node, changes
 * state through the auction, shop, database or trade history managers, then logs and announces
 * itself through logAdminAction. A permission failure or an unknown listing or shop id returns
 * false before anything changes, and a true result means the change calls were made. Actions that
 * touch a player's own listing, shop or ban notify that player only when they are online. Pending
 * actions form a per-admin map that the class only stores, reads and clears, and read-only helpers
 * gather statistics and search by lowercase substring.
 */
package MPP.marketPlacePlus.managers;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.models.MarketItem;
import MPP.marketPlacePlus.models.PlayerShop;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class AdminManager {
    private final MarketPlacePlus plugin;
    /**
     * Holds one pending action per admin id: setting a new one replaces the old, and
     * getPendingAction returns null when none is set.
     */
    private final Map<UUID, AdminAction> pendingActions;
    /**
     * Holds the epoch-millisecond time of each admin's latest logged action and is written only by
     * logAdminAction.
     */
    private final Map<UUID, Long> lastAdminActions;

    public enum AdminAction {
        DELETE_LISTING,
        DELETE_SHOP,
        BAN_PLAYER,
        UNBAN_PLAYER,
        CLEAR_PLAYER_DATA,
        FORCE_EXPIRE,
        ADJUST_PRICE,
        REFUND_PLAYER
    }

    public AdminManager(MarketPlacePlus plugin) {
        this.plugin = plugin;
        this.pendingActions = new HashMap<>();
        this.lastAdminActions = new HashMap<>();
    }

    /**
     * This broad check picks who receives admin broadcasts, and holding either node string is
     * enough.
     */
    public boolean hasAdminPermission(Player player) {
        return player.hasPermission("marketplaceplus.admin.*") ||
                player.hasPermission("marketplaceplus.admin.manage.*");
    }

    /**
     * The suffix is appended to marketplaceplus.admin., so "manage.auctions" asks for
     * marketplaceplus.admin.manage.auctions, and the marketplaceplus.admin.* node passes every
     * suffix. The marketplaceplus.admin.manage.* node that hasAdminPermission accepts is not among
     * the nodes asked for here.
     */
    public boolean hasSpecificPermission(Player player, String permission) {
        return player.hasPermission("marketplaceplus.admin." + permission) ||
                player.hasPermission("marketplaceplus.admin.*");
    }

    // Pending action management
    public void setPendingAction(UUID adminId, AdminAction action) {
        pendingActions.put(adminId, action);
    }

    public AdminAction getPendingAction(UUID adminId) {
        return pendingActions.get(adminId);
    }

    public void clearPendingAction(UUID adminId) {
        pendingActions.remove(adminId);
    }

    // Listing management
    public boolean deleteMarketListing(UUID listingId, Player admin) {
        if (!hasSpecificPermission(admin, "manage.auctions")) {
            return false;
        }

        // The listing is fetched before removal so its seller id is still available for the notice
        // afterwards, and an unknown id returns false with nothing logged.
        MarketItem item = plugin.getAuctionManager().getListingById(listingId);
        if (item == null) return false;

        plugin.getAuctionManager().removeListingAdmin(listingId);
        logAdminAction(admin, "Deleted listing: " + listingId);

        // Notify seller if online
        Player seller = Bukkit.getPlayer(item.getSellerId());
        if (seller != null && seller.isOnline()) {
            plugin.getLanguageManager().send(seller, "admin.notice-listing");
        }

        return true;
    }

    public boolean deletePlayerShop(UUID shopId, Player admin) {
        if (!hasSpecificPermission(admin, "manage.shops")) {
            return false;
        }

        // The shop is looked up first so its owner name and id survive the deletion for the log
        // line and the notice.
        PlayerShop shop = plugin.getShopManager().getShop(shopId);
        if (shop == null) return false;

        plugin.getShopManager().deleteShopAdmin(shopId);
        logAdminAction(admin, "Deleted shop: " + shopId + " owned by " + shop.getOwnerName());

        // Notify owner if online
        Player owner = Bukkit.getPlayer(shop.getOwnerId());
        if (owner != null && owner.isOnline()) {
            plugin.getLanguageManager().send(owner, "admin.notice-shop");
        }

        return true;
    }

    // Player management
    public boolean banPlayerFromMarket(UUID playerId, Player admin, String reason) {
        // Nothing checks that the player exists or is already banned. The ban is stored first,
        // then every listing and shop they own is removed, so a permitted call always returns true
        // after those three calls.
        if (!hasSpecificPermission(admin, "manage.players")) {
            return false;
        }

        plugin.getDatabaseManager().banPlayer(playerId, reason);

        // Clear their listings and shops
        plugin.getAuctionManager().removeAllPlayerListings(playerId);
        plugin.getShopManager().removeAllPlayerShops(playerId);

        // getOfflinePlayer lets the name be read for offline players, but Bukkit gives a null name
        // for a player the server has never seen, which the log then shows as "null".
        OfflinePlayer bannedPlayer = Bukkit.getOfflinePlayer(playerId);
        logAdminAction(admin, "Banned player " + bannedPlayer.getName() + " from market. Reason: " + reason);

        // Notify player if online
        Player onlinePlayer = Bukkit.getPlayer(playerId);
        if (onlinePlayer != null && onlinePlayer.isOnline()) {
            plugin.getLanguageManager().send(onlinePlayer, "ban.notice");
            // The reason goes in as the "reason" placeholder of the second message, after the
            // plain ban notice.
            plugin.getLanguageManager().send(onlinePlayer, "ban.notice-reason", "reason", reason);
        }

        return true;
    }

    public boolean unbanPlayerFromMarket(UUID playerId, Player admin) {
        if (!hasSpecificPermission(admin, "manage.players")) {
            return false;
        }

        // Unbanning only lifts the database ban and does not bring back the listings and shops
        // that banPlayerFromMarket removed.
        plugin.getDatabaseManager().unbanPlayer(playerId);

        OfflinePlayer unbannedPlayer = Bukkit.getOfflinePlayer(playerId);
        logAdminAction(admin, "Unbanned player " + unbannedPlayer.getName() + " from market");

        // Notify player if online
        Player onlinePlayer = Bukkit.getPlayer(playerId);
        if (onlinePlayer != null && onlinePlayer.isOnline()) {
            plugin.getLanguageManager().send(onlinePlayer, "ban.restored");
        }

        return true;
    }

    public boolean isPlayerBanned(UUID playerId) {
        return plugin.getDatabaseManager().isPlayerBanned(playerId);
    }

    public String getBanReason(UUID playerId) {
        return plugin.getDatabaseManager().getPlayerBanReason(playerId);
    }

    public List<UUID> getBannedPlayers() {
        return plugin.getDatabaseManager().getBannedPlayers();
    }

    /**
     * This is guarded by the same manage.players node as ban and unban. Unlike a ban, it also
     * wipes the player's trade history, records no ban and sends the player no notice.
     */
    public boolean clearPlayerData(UUID playerId, Player admin) {
        if (!hasSpecificPermission(admin, "manage.players")) {
            return false;
        }

        // Clear all player data
        plugin.getAuctionManager().removeAllPlayerListings(playerId);
        plugin.getShopManager().removeAllPlayerShops(playerId);
        plugin.getTradeHistoryManager().clearPlayerHistory(playerId);

        OfflinePlayer clearedPlayer = Bukkit.getOfflinePlayer(playerId);
        logAdminAction(admin, "Cleared all market data for player " + clearedPlayer.getName());

        return true;
    }

    // Listing management
    public boolean forceExpireListing(UUID listingId, Player admin) {
        if (!hasSpecificPermission(admin, "manage.auctions")) {
            return false;
        }

        // The lookup makes an unknown id return false before anything is logged, and the seller
        // gets no notice of a forced expiry.
        MarketItem item = plugin.getAuctionManager().getListingById(listingId);
        if (item == null) return false;

        plugin.getAuctionManager().expireListingAdmin(listingId);
        logAdminAction(admin, "Force expired listing: " + listingId);
        return true;
    }

    public boolean adjustListingPrice(UUID listingId, double newPrice, Player admin) {
        if (!hasSpecificPermission(admin, "manage.auctions")) {
            return false;
        }

        MarketItem item = plugin.getAuctionManager().getListingById(listingId);
        if (item == null) return false;

        // The old price is read before updateListingPrice so the log and the seller message can
        // show both prices; for example, 100.0 to 75.5 prints "from 100.00 to 75.50".
        double oldPrice = item.getPrice();
        plugin.getAuctionManager().updateListingPrice(listingId, newPrice);
        logAdminAction(admin, String.format("Adjusted listing %s price from %.2f to %.2f",
                listingId, oldPrice, newPrice));

        // Notify seller if online
        Player seller = Bukkit.getPlayer(item.getSellerId());
        if (seller != null && seller.isOnline()) {
            // This notice is fixed text with § colour codes rather than a language manager key
            // like the other notices.
            seller.sendMessage(String.format("§e§lPrice Adjustment: §7An admin has adjusted your listing price from §a$%.2f §7to §a$%.2f",
                    oldPrice, newPrice));
        }

        return true;
    }

    // Statistics
    public Map<String, Object> getPlayerStatistics(UUID playerId) {
        // totalListings, activeListings and totalShops hold counts, totalEarnings and totalSpent
        // come from trade history, and isBanned holds a boolean.
        Map<String, Object> stats = new HashMap<>();

        stats.put("totalListings", plugin.getAuctionManager().getPlayerListingCount(playerId));
        stats.put("activeListings", plugin.getAuctionManager().getPlayerActiveListings(playerId).size());
        stats.put("totalShops", plugin.getShopManager().getPlayerShopCount(playerId));
        stats.put("totalEarnings", plugin.getTradeHistoryManager().getPlayerTotalEarnings(playerId));
        stats.put("totalSpent", plugin.getTradeHistoryManager().getPlayerTotalSpent(playerId));
        stats.put("isBanned", isPlayerBanned(playerId));

        return stats;
    }

    public Map<String, Object> getMarketStatistics() {
        Map<String, Object> stats = new HashMap<>();

        // A sold listing stays in the auction manager's map until the next start.
        stats.put("totalListings", plugin.getAuctionManager().getAllListings().stream().filter(item -> !item.isSold()).count());
        // totalListings above is a long from count(), while this value and totalBannedPlayers are
        // int sizes, so readers of the map must cast each one accordingly.
        stats.put("totalShops", plugin.getShopManager().getAllShops().size());
        stats.put("totalBannedPlayers", getBannedPlayers().size());
        stats.put("totalTransactions", plugin.getTradeHistoryManager().getTotalTransactionCount());
        stats.put("totalVolume", plugin.getTradeHistoryManager().getTotalTransactionVolume());

        // Recent activity
        List<MarketItem> recentListings = plugin.getAuctionManager().getAllListings().stream()
                .filter(item -> !item.isSold())
                .sorted((a, b) -> b.getListedTime().compareTo(a.getListedTime()))
                .limit(10)
                .collect(Collectors.toList());
        // recentListings holds unsold listings sorted newest first by listed time and cut to ten,
        // so it is shorter with fewer unsold items and empty when there are none.
        stats.put("recentListings", recentListings);

        return stats;
    }

    // Admin notifications
    public List<Player> getOnlineAdmins() {
        // Filtering by hasAdminPermission rather than any specific node makes this the full
        // recipient list of every admin broadcast.
        return Bukkit.getOnlinePlayers().stream()
                .filter(this::hasAdminPermission)
                .collect(Collectors.toList());
    }

    public void broadcastToAdmins(String message) {
        // The text is built for each recipient through the admin.broadcast language key, with the
        // raw message as its "message" placeholder.
        getOnlineAdmins().forEach(admin ->
                admin.sendMessage(plugin.getLanguageManager().get(admin, "admin.broadcast", "message", message)));
    }

    private void logAdminAction(Player admin, String action) {
        // The timestamp is stored first, then the console line prefixed [ADMIN ACTION] is written,
        // then the broadcast goes out, which also reaches the acting admin when they pass
        // hasAdminPermission.
        lastAdminActions.put(admin.getUniqueId(), System.currentTimeMillis());
        plugin.getLogger().info("[ADMIN ACTION] " + admin.getName() + ": " + action);

        // Also broadcast to all online admins
        broadcastToAdmins(admin.getName() + " performed: " + action);
    }

    // Search functionality
    public List<MarketItem> searchListings(String query) {
        // Sold listings are excluded first, and an empty query then matches every remaining
        // listing because every string contains the empty string.
        return plugin.getAuctionManager().getAllListings().stream()
                .filter(item -> !item.isSold())
                .filter(item -> {
                    String lowerQuery = query.toLowerCase();
                    // The query is checked against the material name (for example "sword" matches
                    // DIAMOND_SWORD), the display name if one exists, and the seller's name if the
                    // server knows it.
                    return item.getItemStack().getType().name().toLowerCase().contains(lowerQuery) ||
                            (item.getItemStack().hasItemMeta() &&
                                    item.getItemStack().getItemMeta().hasDisplayName() &&
                                    item.getItemStack().getItemMeta().getDisplayName().toLowerCase().contains(lowerQuery)) ||
                            Objects.toString(Bukkit.getOfflinePlayer(item.getSellerId()).getName(), "").toLowerCase().contains(lowerQuery);
                })
                .collect(Collectors.toList());
    }

    public List<PlayerShop> searchShops(String query) {
        return plugin.getShopManager().getAllShops().stream()
                .filter(shop -> {
                    // Name, description or owner name are matched without regard to case, and
                    // unlike searchListings there is no sold or active filter, so every shop from
                    // getAllShops is searched.
                    String lowerQuery = query.toLowerCase();
                    return shop.getShopName().toLowerCase().contains(lowerQuery) ||
                            shop.getDescription().toLowerCase().contains(lowerQuery) ||
                            shop.getOwnerName().toLowerCase().contains(lowerQuery);
                })
                .collect(Collectors.toList());
    }
}
