/*
 * Builds a trade record for each kind of sale, with a new random id, the current time, and the
 * item's stack amount as the quantity, and hands it to the database manager to store. The
 * per-player statistics load that player's whole history from the database and filter it in memory
 * by which side of each trade the player was on.
 */
package MPP.marketPlacePlus.managers;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.models.MarketItem;
import MPP.marketPlacePlus.models.PlayerShop;
import MPP.marketPlacePlus.models.TradeHistory;
import MPP.marketPlacePlus.utils.ItemUtils;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class TradeHistoryManager {
    private final MarketPlacePlus plugin;
    
    public TradeHistoryManager(MarketPlacePlus plugin) {
        this.plugin = plugin;
    }
    
    /**
     * The price and the item both come from the listing, and the quantity is the listed stack's
     * amount.
     */
    public void recordAuctionPurchase(MarketItem marketItem, Player buyer) {
        TradeHistory trade = new TradeHistory(
            UUID.randomUUID().toString(),
            marketItem.getSellerId(),
            marketItem.getSellerName(),
            buyer.getUniqueId(),
            buyer.getName(),
            marketItem.getItemStack(),
            marketItem.getSerializedItem(),
            marketItem.getPrice(),
            marketItem.getItemStack().getAmount(),
            LocalDateTime.now(),
            TradeHistory.TradeType.AUCTION_HOUSE
        );
        
        plugin.getDatabaseManager().saveTradeHistory(trade);
    }
    
    /**
     * totalPrice is stored as the record's price, so sums over history add what the buyer paid for
     * the whole stack.
     */
    public void recordShopPurchase(PlayerShop shop, Player buyer, ItemStack item, double totalPrice) {
        TradeHistory trade = new TradeHistory(
            UUID.randomUUID().toString(),
            shop.getOwnerId(),
            shop.getOwnerName(),
            buyer.getUniqueId(),
            buyer.getName(),
            item,
            ItemUtils.serializeItem(item),
            totalPrice,
            item.getAmount(),
            LocalDateTime.now(),
            TradeHistory.TradeType.PLAYER_SHOP
        );
        
        plugin.getDatabaseManager().saveTradeHistory(trade);
    }
    
    /**
     * Both names are read from the online players passed in.
     */
    public void recordDirectTrade(Player seller, Player buyer, ItemStack item, double price) {
        TradeHistory trade = new TradeHistory(
            UUID.randomUUID().toString(),
            seller.getUniqueId(),
            seller.getName(),
            buyer.getUniqueId(),
            buyer.getName(),
            item,
            ItemUtils.serializeItem(item),
            price,
            item.getAmount(),
            LocalDateTime.now(),
            TradeHistory.TradeType.DIRECT_TRADE
        );
        
        plugin.getDatabaseManager().saveTradeHistory(trade);
    }
    
    public void clearPlayerHistory(UUID playerId) {
        plugin.getDatabaseManager().clearPlayerTradeHistory(playerId);
    }
    
    /**
     * Adds the price of each trade in which the player was the seller. getPlayerTotalEarned
     * computes the same sum.
     */
    public double getPlayerTotalEarnings(UUID playerId) {
        List<TradeHistory> history = plugin.getDatabaseManager().getPlayerTradeHistory(playerId);
        return history.stream()
                .filter(trade -> trade.getSellerId().equals(playerId))
                .mapToDouble(TradeHistory::getPrice)
                .sum();
    }
    
    public int getTotalTransactionCount() {
        return plugin.getDatabaseManager().getTotalTransactionCount();
    }
    
    public double getTotalTransactionVolume() {
        return plugin.getDatabaseManager().getTotalTransactionVolume();
    }
    
    public List<TradeHistory> getPlayerHistory(UUID playerId) {
        // Get both buy and sell history from database
        return plugin.getDatabaseManager().getPlayerTradeHistory(playerId);
    }
    
    public int getPlayerSalesCount(UUID playerId) {
        List<TradeHistory> history = getPlayerHistory(playerId);
        // The long stream count is cast to int.
        return (int) history.stream().filter(trade -> trade.getSellerId().equals(playerId)).count();
    }
    
    public int getPlayerPurchaseCount(UUID playerId) {
        List<TradeHistory> history = getPlayerHistory(playerId);
        return (int) history.stream().filter(trade -> trade.getBuyerId().equals(playerId)).count();
    }
    
    public double getPlayerTotalSpent(UUID playerId) {
        List<TradeHistory> history = getPlayerHistory(playerId);
        return history.stream()
            .filter(trade -> trade.getBuyerId().equals(playerId))
            .mapToDouble(TradeHistory::getPrice)
            .sum();
    }
    
    public double getPlayerTotalEarned(UUID playerId) {
        List<TradeHistory> history = getPlayerHistory(playerId);
        return history.stream()
            .filter(trade -> trade.getSellerId().equals(playerId))
            .mapToDouble(TradeHistory::getPrice)
            .sum();
    }
    
    /**
     * Each trade adds the other side, with the seller test checked first. A trade where the player
     * is both seller and buyer adds the player's own id.
     */
    public Set<UUID> getUniqueTradePartners(UUID playerId) {
        List<TradeHistory> history = getPlayerHistory(playerId);
        Set<UUID> partners = new HashSet<>();
        
        history.forEach(trade -> {
            if (trade.getSellerId().equals(playerId)) {
                partners.add(trade.getBuyerId());
            } else if (trade.getBuyerId().equals(playerId)) {
                partners.add(trade.getSellerId());
            }
        });
        
        return partners;
    }
    
    /**
     * The latest trade time in the player's history, or null when the history is empty.
     */
    public LocalDateTime getLastTradeTime(UUID playerId) {
        List<TradeHistory> history = getPlayerHistory(playerId);
        return history.stream()
            .map(TradeHistory::getTradeTime)
            .max(LocalDateTime::compareTo)
            .orElse(null);
    }
    
    // The type text is mapped onto a TradeType name (upper case, spaces to underscores)
    public void recordTransaction(UUID buyer, UUID seller, ItemStack item, double price, String type) {
        // Names come from getOfflinePlayer, which may give a null name for a player the server has
        // never seen.
        TradeHistory trade = new TradeHistory(
            UUID.randomUUID().toString(),
            seller,
            plugin.getServer().getOfflinePlayer(seller).getName(),
            buyer,
            plugin.getServer().getOfflinePlayer(buyer).getName(),
            item,
            ItemUtils.serializeItem(item),
            price,
            item.getAmount(),
            LocalDateTime.now(),
            TradeHistory.TradeType.valueOf(type.toUpperCase().replace(" ", "_"))
        );
        
        plugin.getDatabaseManager().saveTradeHistory(trade);
    }
}
