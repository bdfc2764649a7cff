/*
 * Serves PlaceholderAPI values for the market plugin. onRequest splits the requested key on
 * underscores and routes on its first segment to one handler per area. Each handler switches on
 * the next segment and reads live data from the plugin's auction, shop, trade-history, economy,
 * collection, cache, advertisement and report managers. It returns a finished string, built
 * through the two shared DecimalFormat fields or as plain text, and falls back to "0", "" or
 * "None" for keys it does not know. Rankings by rating or visits are sorted on every request,
 * while the other rankings arrive already ordered from the cache or shop manager. A request
 * without a player is answered only from the global statistics.
 */
package MPP.marketPlacePlus.integrations;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.managers.PlaceholderStubMethods;
import MPP.marketPlacePlus.models.MarketItem;
import MPP.marketPlacePlus.models.PlayerShop;

import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * MarketPlacePlus PlaceholderAPI Expansion
 * Provides comprehensive placeholders for market statistics, player data, and more
 */
public class MarketPlacePlusExpansion extends PlaceholderExpansion {

    /**
     * Single access point for every manager and for the config; the expansion holds no market
     * state of its own.
     */
    private final MarketPlacePlus plugin;
    /**
     * Grouped thousands with exactly two decimals, used for every money value, so 1234.5 renders
     * as "1,234.50" and 0 as "0.00".
     */
    private final DecimalFormat moneyFormat = new DecimalFormat("#,##0.00");
    /**
     * Grouped whole numbers for counts, so 1234567 renders as "1,234,567".
     */
    private final DecimalFormat numberFormat = new DecimalFormat("#,##0");

    public MarketPlacePlusExpansion(MarketPlacePlus plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        // PlaceholderAPI prefixes every key with this identifier, so "listings_active" is
        // requested as %mpp_listings_active%.
        return "mpp";
    }

    @Override
    public @NotNull String getAuthor() {
        // The author list is rendered with List.toString, so two authors appear in brackets,
        // separated by a comma.
        return plugin.getDescription().getAuthors().toString();
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public boolean canRegister() {
        // Registration needs no check, because the plugin instance is handed in by the
        // constructor.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // Without a player, the whole params string is read as a global key. "totallistings"
        // therefore works, but "listings_active" falls through to the global default "0".
        if (player == null) {
            return handleGlobalPlaceholder(params);
        }

        // For example "top_1_seller" becomes ["top", "1", "seller"]. An empty params string still
        // yields one empty element, so args[0] always exists, and each handler checks the length
        // before reading further segments.
        String[] args = params.split("_");
        String type = args[0].toLowerCase();

        switch (type) {
            case "listings":
                return handleListingsPlaceholder(player, args);

            case "shop":
                return handleShopPlaceholder(player, args);

            case "stats":
                return handleStatsPlaceholder(player, args);

            case "balance":
                return handleBalancePlaceholder(player, args);

            case "collection":
                return handleCollectionPlaceholder(player, args);

            case "auction":
                return handleAuctionPlaceholder(player, args);

            case "top":
                return handleTopPlaceholder(args);

            // "global" alone (length 6) and "global_" (length 7) both pass an empty key on, which
            // the global handler answers with "0". substring(7) drops the six letters and their
            // underscore.
            case "global":
                // Strip the "global_" prefix
                return handleGlobalPlaceholder(params.length() > 7 ? params.substring(7) : "");

            case "leaderboard":
                return handleLeaderboardPlaceholder(args);

            case "time":
                return handleTimePlaceholder(player, args);

            case "tax":
                return handleTaxPlaceholder(player, args);

            default:
                // An unknown first segment returns null, which PlaceholderAPI treats as an
                // unrecognised placeholder rather than as an empty value.
                return null;
        }
    }

    /**
     * Handle listing-related placeholders
     */
    private String handleListingsPlaceholder(OfflinePlayer player, String[] args) {
        // Guards args[1]; a bare "listings" key yields "0".
        if (args.length < 2) return "0";

        UUID playerId = player.getUniqueId();
        // Narrows all listings to this player's, sold and expired ones included, once per request;
        // every case below counts or sums over this list.
        List<MarketItem> listings = plugin.getAuctionManager().getAllListings().stream()
                .filter(item -> item.getSellerId().equals(playerId)).collect(Collectors.toList());

        switch (args[1].toLowerCase()) {
            case "active":
                // Active means neither sold nor expired. The same two-flag test defines "active"
                // throughout this class.
                return numberFormat.format(listings.stream()
                        .filter(item -> !item.isSold() && !item.isExpired())
                        .count());

            case "sold":
                return numberFormat.format(listings.stream()
                        .filter(MarketItem::isSold)
                        .count());

            case "expired":
                return numberFormat.format(listings.stream()
                        .filter(MarketItem::isExpired)
                        .count());

            case "total":
                return numberFormat.format(listings.size());

            case "earnings":
                // Sums the listing price of sold items. For example, sales at 10 and 25.5 give
                // "35.50".
                return moneyFormat.format(listings.stream()
                        .filter(MarketItem::isSold)
                        .mapToDouble(MarketItem::getPrice)
                        .sum());

            case "auctions":
                return numberFormat.format(listings.stream()
                        .filter(MarketItem::isAuction)
                        .filter(item -> !item.isSold() && !item.isExpired())
                        .count());

            case "buynow":
                return numberFormat.format(listings.stream()
                        .filter(item -> !item.isAuction())
                        .filter(item -> !item.isSold() && !item.isExpired())
                        .count());

            case "highestbid":
                // Takes the largest positive current bid across this player's auctions, in any
                // state. With no bids, orElse(0) yields "0.00".
                return moneyFormat.format(listings.stream()
                        .filter(MarketItem::isAuction)
                        .filter(item -> item.getCurrentBid() > 0)
                        .mapToDouble(MarketItem::getCurrentBid)
                        .max()
                        .orElse(0));

            default:
                return "0";
        }
    }

    /**
     * Handle shop-related placeholders
     */
    private String handleShopPlaceholder(OfflinePlayer player, String[] args) {
        if (args.length < 2) return "0";

        UUID playerId = player.getUniqueId();
        PlayerShop shop = plugin.getShopManager().getPlayerShop(playerId);

        if (shop == null) {
            // Without a shop only "exists", in any case, yields "false"; every other key, including
            // "name", yields "0".
            return args[1].equalsIgnoreCase("exists") ? "false" : "0";
        }

        // Keys are lowercased here, so "Items" and "items" select the same case.
        switch (args[1].toLowerCase()) {
            case "exists":
                return "true";

            case "name":
                // The shop name is returned as stored, without formatting.
                return shop.getShopName();

            case "items":
                return numberFormat.format(shop.getItems().size());

            case "visits":
                return numberFormat.format(shop.getVisitCount());

            case "rating":
                // One decimal through String.format, so an average of 4.25 prints as "4.3".
                return String.format("%.1f", shop.getAverageRating());

            case "earnings":
                return moneyFormat.format(shop.getTotalEarnings());

            case "active":
                // Prints "true" or "false".
                return String.valueOf(shop.isActive());

            case "stock":
                // Adds up the stock of every item in the shop.
                return numberFormat.format(shop.getItems().values().stream()
                        .mapToInt(PlayerShop.ShopItem::getStock)
                        .sum());

            case "totalvalue":
                // Values each item as price times stock. Items at 3.0 × 10 and 1.5 × 4 give 30 + 6
                // = "36.00".
                return moneyFormat.format(shop.getItems().values().stream()
                        .mapToDouble(item -> item.getPrice() * item.getStock())
                        .sum());

            case "ratingcount":
                return numberFormat.format(shop.getTotalRatings());

            case "location":
                // Block coordinates with the world name, e.g. "world:10,64,-5".
                if (shop.getLocation() != null) {
                    return String.format("%s:%d,%d,%d",
                            shop.getLocation().getWorld().getName(),
                            shop.getLocation().getBlockX(),
                            shop.getLocation().getBlockY(),
                            shop.getLocation().getBlockZ());
                }
                return "Not Set";

            case "topselling":
                // Picks the item with the largest price × (1000 − stock) and returns its material
                // name. For example, price 10 with stock 900 scores 1000, while price 2 with stock
                // 100 scores 1800 and wins. An empty shop gives "None".
                return shop.getItems().values().stream()
                        .max((a, b) -> Double.compare(
                                a.getPrice() * (1000 - a.getStock()),
                                b.getPrice() * (1000 - b.getStock())
                        ))
                        .map(item -> item.getItem().getType().name())
                        .orElse("None");

            default:
                return "0";
        }
    }

    /**
     * Handle stats-related placeholders
     */
    private String handleStatsPlaceholder(OfflinePlayer player, String[] args) {
        // Guards args[1]; a bare "stats" key yields "0".
        if (args.length < 2) return "0";

        UUID playerId = player.getUniqueId();

        switch (args[1].toLowerCase()) {
            case "totalsales":
                return numberFormat.format(plugin.getTradeHistoryManager().getPlayerSalesCount(playerId));

            case "totalpurchases":
                return numberFormat.format(plugin.getTradeHistoryManager().getPlayerPurchaseCount(playerId));

            case "totalspent":
                return moneyFormat.format(plugin.getTradeHistoryManager().getPlayerTotalSpent(playerId));

            case "totalearned":
                return moneyFormat.format(plugin.getTradeHistoryManager().getPlayerTotalEarned(playerId));

            case "averagesale":
                // Average earnings per sale. For example, 300 earned over 4 sales gives "75.00";
                // with zero sales the ternary yields 0 and avoids dividing by zero.
                double totalEarned = plugin.getTradeHistoryManager().getPlayerTotalEarned(playerId);
                int salesCount = plugin.getTradeHistoryManager().getPlayerSalesCount(playerId);
                return moneyFormat.format(salesCount > 0 ? totalEarned / salesCount : 0);

            case "reputation":
                // Returns a tier name rather than a number; see calculateReputation.
                return calculateReputation(playerId);

            case "rank":
                return getPlayerRank(playerId);

            case "tradepartners":
                return numberFormat.format(plugin.getTradeHistoryManager().getUniqueTradePartners(playerId).size());

            case "lasttradedays":
                // Counts whole days, truncated, from the last trade to now, so a trade 36 hours
                // ago gives "1". No recorded trade gives "Never".
                LocalDateTime lastTrade = plugin.getTradeHistoryManager().getLastTradeTime(playerId);
                return lastTrade != null ?
                        String.valueOf(java.time.temporal.ChronoUnit.DAYS.between(lastTrade, LocalDateTime.now())) : "Never";

            default:
                return "0";
        }
    }

    /**
     * Handle balance-related placeholders
     */
    private String handleBalancePlaceholder(OfflinePlayer player, String[] args) {
        // Guards args[1]; a bare "balance" key yields "0".
        if (args.length < 2) return "0";

        switch (args[1].toLowerCase()) {
            case "current":
                // The economy lookup takes an online Player, so an offline player's balance shows
                // as "0".
                Player onlinePlayer = player.getPlayer();
                if (onlinePlayer != null) {
                    return moneyFormat.format(
                            plugin.getEconomyManager().getBalance(onlinePlayer)
                    );
                }
                return "0";

            case "formatted":
                // Uses the economy manager's own money format instead of moneyFormat; an offline
                // player gets the fixed "$0.00".
                Player onlinePlayer2 = player.getPlayer();
                if (onlinePlayer2 != null) {
                    return plugin.getEconomyManager().formatMoney(
                            plugin.getEconomyManager().getBalance(onlinePlayer2)
                    );
                }
                return "$0.00";

            case "pending":
                // Unlike the two cases above, the pending amount is looked up by UUID and does not
                // need the player online.
                return moneyFormat.format(
                        PlaceholderStubMethods.CollectionManagerStubs.getPendingBalance(
                                player.getUniqueId()
                        )
                );

            default:
                return "0";
        }
    }

    /**
     * Handle collection-related placeholders
     */
    private String handleCollectionPlaceholder(OfflinePlayer player, String[] args) {
        // Guards args[1]; a bare "collection" key yields "0".
        if (args.length < 2) return "0";

        UUID playerId = player.getUniqueId();

        switch (args[1].toLowerCase()) {
            case "items":
                return numberFormat.format(plugin.getCollectionManager().getItemCount(playerId));

            case "money":
                return moneyFormat.format(
                        PlaceholderStubMethods.CollectionManagerStubs.getPendingBalance(playerId)
                );

            case "total":
                // Counts any pending money as one extra entry, whatever its amount. For example, 3
                // items plus pending money give "4".
                return numberFormat.format(
                        plugin.getCollectionManager().getItemCount(playerId) +
                                (PlaceholderStubMethods.CollectionManagerStubs.getPendingBalance(playerId) > 0 ? 1 : 0)
                );

            default:
                return "0";
        }
    }

    /**
     * Handle auction-related placeholders
     */
    private String handleAuctionPlaceholder(OfflinePlayer player, String[] args) {
        if (args.length < 2) return "0";

        UUID playerId = player.getUniqueId();
        // Keeps only auctions that this player listed, in any state.
        List<MarketItem> auctions = plugin.getAuctionManager().getAllListings().stream()
                .filter(item -> item.getSellerId().equals(playerId) && item.isAuction())
                .collect(Collectors.toList());

        switch (args[1].toLowerCase()) {
            case "active":
                return numberFormat.format(auctions.stream()
                        .filter(item -> !item.isSold() && !item.isExpired())
                        .count());

            case "bids":
                // Counts this player's auctions that have received any bid, including sold and
                // expired ones.
                return numberFormat.format(auctions.stream()
                        .filter(item -> item.getCurrentBid() > 0)
                        .count());

            case "watching":
                return numberFormat.format(
                        PlaceholderStubMethods.AuctionManagerStubs.getWatchedAuctions(playerId).size()
                );

            case "winning":
                // Scans every seller's auctions, not just this player's, for those where this
                // player holds a positive highest bid. The null check skips auctions without a
                // bidder.
                return numberFormat.format(
                        plugin.getAuctionManager().getAllListings().stream()
                                .filter(MarketItem::isAuction)
                                .filter(item -> item.getCurrentBid() > 0)
                                .filter(item -> item.getHighestBidderId() != null &&
                                        item.getHighestBidderId().equals(playerId))
                                .count()
                );

            case "outbid":
                return numberFormat.format(
                        PlaceholderStubMethods.NotificationManagerStubs.getOutbidCount(playerId)
                );

            default:
                return "0";
        }
    }

    /**
     * Handle top player/item placeholders
     */
    private String handleTopPlaceholder(String[] args) {
        // Needs both a position and a kind, as in "top_1_seller"; anything shorter yields "".
        if (args.length < 3) return "";

        int position;
        try {
            // Turns the one-based position into a list index. "0" or a negative number gives a
            // negative index, which each helper's range check answers with "None" or "0"; a
            // non-number returns "".
            position = Integer.parseInt(args[1]) - 1;
        } catch (NumberFormatException e) {
            return "";
        }

        switch (args[2].toLowerCase()) {
            case "seller":
                return getTopSeller(position);

            case "buyer":
                return getTopBuyer(position);

            case "shop":
                return getTopShop(position);

            case "earnings":
                return getTopEarnings(position);

            case "shoprating":
                return getTopShopByRating(position);

            case "shopvisits":
                return getTopShopByVisits(position);

            case "auctioneer":
                return getTopAuctioneer(position);

            case "trader":
                return getTopTrader(position);

            default:
                return "";
        }
    }

    /**
     * Handle global market statistics placeholders
     */
    private String handleGlobalPlaceholder(String params) {
        // Only the first segment is used; an empty key falls to the default "0".
        String[] args = params.split("_");

        switch (args[0].toLowerCase()) {
            case "totallistings":
                // Counts every listing, including sold and expired ones; "activelistings" below
                // applies the active test.
                return numberFormat.format(plugin.getAuctionManager().getAllListings().size());

            case "activelistings":
                return numberFormat.format(
                        plugin.getAuctionManager().getAllListings().stream()
                                .filter(item -> !item.isSold() && !item.isExpired())
                                .count()
                );

            case "totalshops":
                return numberFormat.format(plugin.getShopManager().getAllShops().size());

            case "activeshops":
                return numberFormat.format(
                        plugin.getShopManager().getAllShops().stream()
                                .filter(PlayerShop::isActive)
                                .count()
                );

            case "totalvolume":
                return moneyFormat.format(plugin.getCacheManager().getTotalMarketVolume());

            case "averageprice":
                return moneyFormat.format(plugin.getCacheManager().getAverageItemPrice());

            case "totalauctions":
                return numberFormat.format(
                        plugin.getAuctionManager().getAllListings().stream()
                                .filter(MarketItem::isAuction)
                                .filter(item -> !item.isSold() && !item.isExpired())
                                .count()
                );

            case "totalbuynow":
                return numberFormat.format(
                        plugin.getAuctionManager().getAllListings().stream()
                                .filter(item -> !item.isAuction())
                                .filter(item -> !item.isSold() && !item.isExpired())
                                .count()
                );

            case "onlineplayers":
                // Counts players currently online on this server.
                return numberFormat.format(Bukkit.getOnlinePlayers().size());

            case "marketactivity":
                return calculateMarketActivity();

            case "trendingitem":
                // The cache manager's trending item text is returned unchanged.
                return plugin.getCacheManager().getTrendingItem();

            case "taxcollected":
                return moneyFormat.format(plugin.getCacheManager().getTotalTaxCollected());

            case "advertisements":
                return numberFormat.format(
                        plugin.getAdvertisementManager().getActiveAdvertisements().size()
                );

            case "reports":
                return numberFormat.format(
                        plugin.getReportManager().getPendingReports().size()
                );

            default:
                return "0";
        }
    }

    /**
     * Handle leaderboard placeholders
     */
    private String handleLeaderboardPlaceholder(String[] args) {
        // The order of segments differs from "top": the kind comes before the position, as in
        // "leaderboard_sales_3".
        if (args.length < 3) return "";

        int position;
        try {
            // Uses the same one-based conversion as the top handler: a non-number gives "", an
            // out-of-range number gives "None".
            position = Integer.parseInt(args[2]) - 1;
        } catch (NumberFormatException e) {
            return "";
        }

        // Each known kind is passed as its own name to getLeaderboardEntry; an unknown kind yields
        // "".
        switch (args[1].toLowerCase()) {
            case "sales":
                return getLeaderboardEntry("sales", position);

            case "purchases":
                return getLeaderboardEntry("purchases", position);

            case "volume":
                return getLeaderboardEntry("volume", position);

            case "shops":
                return getLeaderboardEntry("shops", position);

            case "auctions":
                return getLeaderboardEntry("auctions", position);

            default:
                return "";
        }
    }

    /**
     * Handle time-based placeholders
     */
    private String handleTimePlaceholder(OfflinePlayer player, String[] args) {
        // Guards args[1]; a bare "time" key yields "".
        if (args.length < 2) return "";

        switch (args[1].toLowerCase()) {
            case "nextauction":
                return getTimeUntilNextAuctionExpiry();

            case "shoprefresh":
                return getTimeUntilShopRefresh();

            case "advertisementcooldown":
                // Only the UUID is passed on; the helper itself looks up whether the player is
                // online.
                return getAdvertisementCooldown(player.getUniqueId());

            case "listingcooldown":
                return getListingCooldown(player.getUniqueId());

            default:
                return "";
        }
    }

    /**
     * Handle tax-related placeholders
     */
    private String handleTaxPlaceholder(OfflinePlayer player, String[] args) {
        // Guards args[1]; a bare "tax" key yields "0".
        if (args.length < 2) return "0";

        switch (args[1].toLowerCase()) {
            case "rate":
                // Reads the shop tax percentage every sale is taxed with, as "nextamount" does; the
                // default 5.0 prints as "5.0%".
                return String.format("%.1f%%", plugin.getConfig().getDouble("player-shops.shop-tax-percentage", 5.0));

            case "nextamount":
                // The amount is the third segment. For example, "tax_nextamount_250" at the
                // default rate gives 250 × 5.0 / 100 = "12.50". Since only underscores split,
                // "12.5" parses whole; a missing or non-numeric amount gives "0".
                if (args.length > 2) {
                    try {
                        double amount = Double.parseDouble(args[2]);
                        double taxRate = plugin.getConfig().getDouble("player-shops.shop-tax-percentage", 5.0) / 100;
                        return moneyFormat.format(amount * taxRate);
                    } catch (NumberFormatException e) {
                        return "0";
                    }
                }
                return "0";

            case "saved":
                Player onlineTaxPlayer = player.getPlayer();
                // Shows a value only for an online player holding the tax-bypass permission;
                // everyone else gets "0".
                if (onlineTaxPlayer != null && onlineTaxPlayer.hasPermission("marketplaceplus.admin.bypass.tax")) {
                    return moneyFormat.format(
                            plugin.getCacheManager().getPlayerTaxSaved(player.getUniqueId())
                    );
                }
                return "0";

            default:
                return "0";
        }
    }

    /**
     * Helper method to calculate player reputation
     */
    private String calculateReputation(UUID playerId) {
        // Tiers are checked from the top and the first match wins, so a player must meet both the
        // sales and the rating bound. For example, 600 sales with a 3.8 rating fails Master
        // (rating 4.0 needed) and returns "Expert". A player without a shop has rating 0 and can
        // reach at most "Regular".
        int sales = plugin.getTradeHistoryManager().getPlayerSalesCount(playerId);
        PlayerShop shop = plugin.getShopManager().getPlayerShop(playerId);
        double rating = shop != null ? shop.getAverageRating() : 0;

        if (sales >= 1000 && rating >= 4.5) return "Legendary";
        if (sales >= 500 && rating >= 4.0) return "Master";
        if (sales >= 200 && rating >= 3.5) return "Expert";
        if (sales >= 50 && rating >= 3.0) return "Trusted";
        if (sales >= 10) return "Regular";
        return "Newcomer";
    }

    /**
     * Helper method to get player's market rank
     */
    private String getPlayerRank(UUID playerId) {
        List<UUID> topSellers = plugin.getCacheManager().getTopSellers();
        // indexOf returns -1 for an unlisted player, which becomes 0 and yields "Unranked"; index
        // 0 shows as "#1".
        int position = topSellers.indexOf(playerId) + 1;
        return position > 0 ? "#" + position : "Unranked";
    }

    /**
     * Helper method to get top seller at position
     */
    private String getTopSeller(int position) {
        List<UUID> topSellers = plugin.getCacheManager().getTopSellers();
        // The range check rejects both negative indexes and positions past the end of the cached
        // list.
        if (position >= 0 && position < topSellers.size()) {
            return Bukkit.getOfflinePlayer(topSellers.get(position)).getName();
        }
        return "None";
    }

    /**
     * Helper method to get top buyer at position
     */
    private String getTopBuyer(int position) {
        List<UUID> topBuyers = plugin.getCacheManager().getTopBuyers();
        if (position >= 0 && position < topBuyers.size()) {
            return Bukkit.getOfflinePlayer(topBuyers.get(position)).getName();
        }
        return "None";
    }

    /**
     * Helper method to get top shop at position
     */
    private String getTopShop(int position) {
        // The order comes as-is from the shop manager's getTopShops.
        List<PlayerShop> topShops = plugin.getShopManager().getTopShops();
        if (position >= 0 && position < topShops.size()) {
            return topShops.get(position).getShopName();
        }
        return "None";
    }

    /**
     * Helper method to get top earnings at position
     */
    private String getTopEarnings(int position) {
        // Returns the earner's total earned amount rather than a name. Out of range it gives "0",
        // so the value stays numeric.
        List<UUID> topEarners = plugin.getCacheManager().getTopEarners();
        if (position >= 0 && position < topEarners.size()) {
            UUID playerId = topEarners.get(position);
            return moneyFormat.format(
                    plugin.getTradeHistoryManager().getPlayerTotalEarned(playerId)
            );
        }
        return "0";
    }

    /**
     * Helper method to get top shop by rating at position
     */
    private String getTopShopByRating(int position) {
        // Sorts every shop by average rating, highest first, each time the placeholder is
        // requested.
        List<PlayerShop> shops = plugin.getShopManager().getAllShops().stream()
                .sorted((a, b) -> Double.compare(b.getAverageRating(), a.getAverageRating()))
                .toList();

        if (position >= 0 && position < shops.size()) {
            return shops.get(position).getShopName();
        }
        return "None";
    }

    /**
     * Helper method to get top shop by visits at position
     */
    private String getTopShopByVisits(int position) {
        // Sorts every shop by visit count, highest first, each time the placeholder is requested.
        List<PlayerShop> shops = plugin.getShopManager().getAllShops().stream()
                .sorted((a, b) -> Integer.compare(b.getVisitCount(), a.getVisitCount()))
                .toList();

        if (position >= 0 && position < shops.size()) {
            return shops.get(position).getShopName();
        }
        return "None";
    }

    /**
     * Helper method to get top auctioneer at position
     */
    private String getTopAuctioneer(int position) {
        List<UUID> topAuctioneers = plugin.getCacheManager().getTopAuctioneers();
        if (position >= 0 && position < topAuctioneers.size()) {
            return Bukkit.getOfflinePlayer(topAuctioneers.get(position)).getName();
        }
        return "None";
    }

    /**
     * Helper method to get top trader at position
     */
    private String getTopTrader(int position) {
        List<UUID> topTraders = plugin.getCacheManager().getTopTraders();
        if (position >= 0 && position < topTraders.size()) {
            return Bukkit.getOfflinePlayer(topTraders.get(position)).getName();
        }
        return "None";
    }

    /**
     * Calculate market activity level
     */
    private String calculateMarketActivity() {
        // Only the listings-and-players tiers need both bounds to hold. For example, 60 listings
        // with 8 players fails High (more than 10 players needed) and returns "Medium". 30
        // listings with 2 players returns "Low", since that tier checks listings only.
        int activeListings = (int) plugin.getAuctionManager().getAllListings().stream()
                .filter(item -> !item.isSold() && !item.isExpired())
                .count();

        int onlinePlayers = Bukkit.getOnlinePlayers().size();

        if (activeListings > 100 && onlinePlayers > 20) return "Very High";
        if (activeListings > 50 && onlinePlayers > 10) return "High";
        if (activeListings > 20 && onlinePlayers > 5) return "Medium";
        if (activeListings > 5) return "Low";
        return "Very Low";
    }

    /**
     * Get time until next auction expiry
     */
    private String getTimeUntilNextAuctionExpiry() {
        // Takes the earliest expiry among auctions that are still active and formats the time
        // left; with no active auction it gives "None".
        return plugin.getAuctionManager().getAllListings().stream()
                .filter(MarketItem::isAuction)
                .filter(item -> !item.isSold() && !item.isExpired())
                .map(MarketItem::getExpiryTime)
                .min(LocalDateTime::compareTo)
                .map(time -> formatTimeUntil(time))
                .orElse("None");
    }

    /**
     * Get time until shop refresh
     */
    private String getTimeUntilShopRefresh() {
        // Formats the full configured interval in minutes, not a countdown. The default of 60
        // becomes 3600 seconds and prints "1h".
        long minutes = plugin.getConfig().getLong("shops.refresh-interval", 60);
        return formatDuration(minutes * 60);
    }

    /**
     * Get advertisement cooldown for player
     */
    private String getAdvertisementCooldown(UUID playerId) {
        // Only an online player is asked about; the result is divided by 1000, so the manager's
        // value is read as milliseconds. An offline player or a zero cooldown prints "Ready".
        Player online = Bukkit.getPlayer(playerId);
        long cooldown = online == null ? 0 : plugin.getAdvertisementManager().getTimeUntilNextAd(online) / 1000;
        return cooldown > 0 ? formatDuration(cooldown) : "Ready";
    }

    /**
     * Get listing cooldown for player
     */
    private String getListingCooldown(UUID playerId) {
        // The value goes straight to formatDuration as seconds; zero or below prints "Ready".
        long cooldown = PlaceholderStubMethods.AuctionManagerStubs.getListingCooldown(playerId);
        return cooldown > 0 ? formatDuration(cooldown) : "Ready";
    }

    /**
     * Get leaderboard entry
     */
    private String getLeaderboardEntry(String type, int position) {
        // The player at the position of the type's top list; "shops" ranks the owners of the top
        // shops.
        List<UUID> top = switch (type) {
            case "sales" -> plugin.getCacheManager().getTopSellers();
            case "purchases" -> plugin.getCacheManager().getTopBuyers();
            case "volume" -> plugin.getCacheManager().getTopEarners();
            case "auctions" -> plugin.getCacheManager().getTopAuctioneers();
            default -> plugin.getShopManager().getTopShops().stream().map(PlayerShop::getOwnerId).toList();
        };
        // The range check returns "None" both for a negative index and for a position past the end
        // of the selected list.
        return position >= 0 && position < top.size() ? Bukkit.getOfflinePlayer(top.get(position)).getName() : "None";
    }

    /**
     * Format time until a specific time
     */
    private String formatTimeUntil(LocalDateTime time) {
        // Counts whole seconds from now until the target; a target already past gives a negative
        // count.
        long seconds = java.time.temporal.ChronoUnit.SECONDS.between(LocalDateTime.now(), time);
        return formatDuration(seconds);
    }

    /**
     * Format duration in seconds to readable string
     */
    private String formatDuration(long seconds) {
        // Shows only the largest whole unit, truncated: 59 gives "59s", 125 gives "2m", 7199 gives
        // "1h" and 90000 gives "1d". A negative count takes the first branch, as in "-5s".
        if (seconds < 60) return seconds + "s";
        if (seconds < 3600) return (seconds / 60) + "m";
        if (seconds < 86400) return (seconds / 3600) + "h";
        return (seconds / 86400) + "d";
    }
}
