/*
 * Filters and sorts marketplace listings and player shops through two fluent builders whose
 * chained setters store criteria and then return the same object. Their search methods stream the
 * given list through buildPredicate, sort it with buildComparator and cut it to maxResults. Item
 * queries match by substring, fuzzy similarity, material tags or aliases through SearchHelper, and
 * a query also adds relevance ranking for most sort types. Builders are mutable, so set all
 * criteria before calling search. Static helpers create filters, split queries into keywords, test
 * text against keywords and score every Material against a query.
 */
package MPP.marketPlacePlus.utils;

import MPP.marketPlacePlus.models.MarketItem;
import MPP.marketPlacePlus.models.PlayerShop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Advanced search utilities for marketplace and shop searching.
 */
public class SearchUtils {
    
    /**
     * Advanced search filter for marketplace items.
     */
    public static class SearchFilter {
        /**
         * Kept lowercased by withQuery so the predicate can use plain contains against lowercased
         * names; the empty string means no text filter, while the nullable fields below mean "not
         * applied" when null.
         */
        private String query = "";
        private Material material = null;
        private Double minPrice = null;
        private Double maxPrice = null;
        private String category = null;
        /**
         * Minimum level per enchantment; adding the same enchantment again replaces its earlier
         * level instead of keeping both.
         */
        private Map<Enchantment, Integer> requiredEnchants = new HashMap<>();
        /**
         * Tags accumulate across calls, and every tag must be found in the item's lore for the
         * item to pass.
         */
        private List<String> loreTags = new ArrayList<>();
        private String sellerName = null;
        /**
         * Both flags false means auctions and buy-now listings are both accepted; the two setters
         * keep them from being true together.
         */
        private boolean auctionsOnly = false;
        private boolean buyNowOnly = false;
        private SortType sortType = SortType.NEWEST;
        /**
         * Applied with Stream.limit after sorting, so it keeps the top results of the chosen
         * order; a negative value makes limit throw IllegalArgumentException.
         */
        private int maxResults = 100;
        
        public enum SortType {
            NEWEST,
            OLDEST,
            PRICE_LOW_HIGH,
            PRICE_HIGH_LOW,
            NAME_AZ,
            NAME_ZA,
            SELLER_AZ,
            ENDING_SOON
        }
        
        public SearchFilter withQuery(String query) {
            // A null query throws here on toLowerCase.
            this.query = query.toLowerCase();
            return this;
        }
        
        public SearchFilter withMaterial(Material material) {
            this.material = material;
            return this;
        }
        
        /**
         * Either bound may be null to leave that side open; the checks use strict < and >, so
         * bounds are inclusive, e.g. min 10 and max 20 keep prices 10 and 20 but reject 20.01.
         */
        public SearchFilter withPriceRange(Double min, Double max) {
            this.minPrice = min;
            this.maxPrice = max;
            return this;
        }
        
        public SearchFilter withCategory(String category) {
            this.category = category;
            return this;
        }
        
        /**
         * Bukkit reports 0 for an absent enchantment, so a minLevel of 1 requires the enchantment
         * and a minLevel of 0 or less never rejects anything.
         */
        public SearchFilter withEnchantment(Enchantment enchant, int minLevel) {
            this.requiredEnchants.put(enchant, minLevel);
            return this;
        }
        
        public SearchFilter withLoreContaining(String... tags) {
            this.loreTags.addAll(Arrays.asList(tags));
            return this;
        }
        
        public SearchFilter withSeller(String sellerName) {
            this.sellerName = sellerName;
            return this;
        }
        
        /**
         * Calling auctionsOnly then buyNowOnly, or the reverse, leaves only the last choice in
         * effect.
         */
        public SearchFilter auctionsOnly() {
            this.auctionsOnly = true;
            this.buyNowOnly = false;
            return this;
        }
        
        public SearchFilter buyNowOnly() {
            this.buyNowOnly = true;
            this.auctionsOnly = false;
            return this;
        }
        
        public SearchFilter sortBy(SortType sortType) {
            this.sortType = sortType;
            return this;
        }
        
        public SearchFilter withMaxResults(int max) {
            this.maxResults = max;
            return this;
        }
        
        /**
         * The returned predicate reads the filter's fields when it runs rather than when it is
         * built, so later setter calls change its behaviour; each criterion can only reject, and
         * an item passes when none does.
         */
        public Predicate<MarketItem> buildPredicate() {
            return item -> {
                // Sold or expired listings are excluded before any other check, whatever criteria
                // are set.
                if (item.isSold() || item.isExpired()) {
                    return false;
                }
                
                // Query match (enhanced with fuzzy matching and aliases)
                if (!query.isEmpty()) {
                    // Both names are lowercased to match the lowercased query.
                    String itemName = ItemUtils.getItemName(item.getItemStack()).toLowerCase();
                    String materialName = item.getItemStack().getType().name().toLowerCase();
                    
                    // Create smart matcher
                    SearchHelper.SmartMatcher matcher = new SearchHelper.SmartMatcher(query, 0.7);
                    
                    // Any one of the four matching routes is enough to keep the item: substring,
                    // fuzzy similarity at threshold 0.7, tag membership, or an alias resolving to
                    // its material.
                    boolean basicMatch = itemName.contains(query) || materialName.contains(query);
                    boolean fuzzyMatch = matcher.matches(itemName) || matcher.matches(materialName);
                    boolean tagMatch = SearchHelper.matchesTags(item.getItemStack().getType(), query);
                    
                    // Check for material aliases
                    List<Material> aliasedMaterials = SearchHelper.getMaterialsFromAlias(query);
                    boolean aliasMatch = aliasedMaterials.contains(item.getItemStack().getType());
                    
                    if (!basicMatch && !fuzzyMatch && !tagMatch && !aliasMatch) {
                        return false;
                    }
                }
                
                // Material filter
                if (material != null && item.getItemStack().getType() != material) {
                    return false;
                }
                
                // Price filters
                if (minPrice != null && item.getPrice() < minPrice) {
                    return false;
                }
                if (maxPrice != null && item.getPrice() > maxPrice) {
                    return false;
                }
                
                // Category filter
                if (category != null && !item.getCategory().equalsIgnoreCase(category)) {
                    return false;
                }
                
                // Seller filter
                if (sellerName != null && !item.getSellerName().equalsIgnoreCase(sellerName)) {
                    return false;
                }
                
                // Auction/BuyNow filter
                if (auctionsOnly && !item.isAuction()) {
                    return false;
                }
                if (buyNowOnly && item.isAuction()) {
                    return false;
                }
                
                // Enchantment filter
                if (!requiredEnchants.isEmpty()) {
                    for (Map.Entry<Enchantment, Integer> entry : requiredEnchants.entrySet()) {
                        // Absent enchantments give level 0, so any required minimum above 0
                        // rejects items lacking them.
                        int level = item.getItemStack().getEnchantmentLevel(entry.getKey());
                        if (level < entry.getValue()) {
                            return false;
                        }
                    }
                }
                
                // Lore tags filter
                if (!loreTags.isEmpty()) {
                    ItemMeta meta = item.getItemStack().getItemMeta();
                    // When lore tags are required, an item with no meta or no lore cannot satisfy
                    // them and is rejected.
                    if (meta == null || !meta.hasLore()) {
                        return false;
                    }
                    
                    List<String> lore = meta.getLore();
                    // Each tag is a case-insensitive substring test against every lore line;
                    // several tags may be satisfied by the same line.
                    for (String tag : loreTags) {
                        boolean found = false;
                        for (String line : lore) {
                            if (line.toLowerCase().contains(tag.toLowerCase())) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            return false;
                        }
                    }
                }
                
                return true;
            };
        }
        
        /**
         * Builds a comparator from sortType; NEWEST and any unlisted value sort by listing time
         * descending.
         */
        public Comparator<MarketItem> buildComparator() {
            switch (sortType) {
                case OLDEST:
                    return Comparator.comparing(MarketItem::getListedTime);
                case PRICE_LOW_HIGH:
                    return Comparator.comparing(MarketItem::getPrice);
                case PRICE_HIGH_LOW:
                    return Comparator.comparing(MarketItem::getPrice).reversed();
                case NAME_AZ:
                    // Compares raw display names with String order, which is case-sensitive
                    // (uppercase sorts before lowercase), unlike the lowercased query matching.
                    return Comparator.comparing(item -> ItemUtils.getItemName(item.getItemStack()));
                case NAME_ZA:
                    // The explicit parameter type lets the lambda compile when reversed() is
                    // chained directly on it.
                    return Comparator.comparing((MarketItem item) -> ItemUtils.getItemName(item.getItemStack())).reversed();
                case SELLER_AZ:
                    return Comparator.comparing(MarketItem::getSellerName);
                case ENDING_SOON:
                    // ENDING_SOON puts the earliest expiry first.
                    return Comparator.comparing(MarketItem::getExpiryTime);
                case NEWEST:
                default:
                    return Comparator.comparing(MarketItem::getListedTime).reversed();
            }
        }
        
        /**
         * Filters, orders and truncates items without modifying the input list, returning a new
         * list.
         */
        public List<MarketItem> search(List<MarketItem> items) {
            // If there's a query, use relevance scoring
            if (!query.isEmpty()) {
                // One matcher is built per search and reused by every comparison in the sort.
                SearchHelper.SmartMatcher matcher = new SearchHelper.SmartMatcher(query, 0.7);
                
                return items.stream()
                    .filter(buildPredicate())
                    .sorted((a, b) -> {
                        // Sorts other than newest/oldest rank by relevance first
                        if (sortType != SortType.NEWEST && sortType != SortType.OLDEST) {
                            String aName = ItemUtils.getItemName(a.getItemStack());
                            String bName = ItemUtils.getItemName(b.getItemStack());
                            
                            // Scores are compared in hundredths, so the ties that fall to the
                            // sort below stay consistent across any chain of items.
                            double scoreA = Math.round(matcher.getScore(aName) * 100);
                            double scoreB = Math.round(matcher.getScore(bName) * 100);
                            
                            if (scoreA != scoreB) {
                                // Arguments are swapped so the higher score comes first.
                                return Double.compare(scoreB, scoreA); // Higher score first
                            }
                        }
                        
                        // Equal rounded scores, or time-based sorts, fall back to the sort type's
                        // own comparator.
                        return buildComparator().compare(a, b);
                    })
                    .limit(maxResults)
                    .collect(Collectors.toList());
            }
            
            // Without a query there is nothing to score, so the chosen comparator alone orders the
            // results.
            return items.stream()
                .filter(buildPredicate())
                .sorted(buildComparator())
                .limit(maxResults)
                .collect(Collectors.toList());
        }
    }
    
    /**
     * Search filter for player shops.
     */
    public static class ShopSearchFilter {
        private String query = "";
        private String ownerName = null;
        private World world = null;
        private Location nearLocation = null;
        /**
         * Only used when nearLocation is set; the default places no distance limit.
         */
        private double maxDistance = Double.MAX_VALUE;
        /**
         * Always checked, so with the default 0.0 only shops whose average rating is negative are
         * rejected.
         */
        private double minRating = 0.0;
        private boolean hasItemsOnly = false;
        private ShopSortType sortType = ShopSortType.NEWEST;
        private int maxResults = 100;
        
        public enum ShopSortType {
            NEWEST,
            OLDEST,
            RATING_HIGH_LOW,
            RATING_LOW_HIGH,
            NAME_AZ,
            NAME_ZA,
            VISITS_HIGH_LOW,
            DISTANCE_NEAR_FAR
        }
        
        public ShopSearchFilter withQuery(String query) {
            this.query = query.toLowerCase();
            return this;
        }
        
        public ShopSearchFilter withOwner(String ownerName) {
            this.ownerName = ownerName;
            return this;
        }
        
        public ShopSearchFilter inWorld(World world) {
            this.world = world;
            return this;
        }
        
        /**
         * Distance is the Euclidean distance Location.distance computes in world coordinates, and
         * shops in another world are rejected outright.
         */
        public ShopSearchFilter nearLocation(Location location, double maxDistance) {
            this.nearLocation = location;
            this.maxDistance = maxDistance;
            return this;
        }
        
        public ShopSearchFilter withMinRating(double minRating) {
            this.minRating = minRating;
            return this;
        }
        
        public ShopSearchFilter withItemsOnly() {
            this.hasItemsOnly = true;
            return this;
        }
        
        public ShopSearchFilter sortBy(ShopSortType sortType) {
            this.sortType = sortType;
            return this;
        }
        
        public ShopSearchFilter withMaxResults(int max) {
            this.maxResults = max;
            return this;
        }
        
        public Predicate<PlayerShop> buildPredicate() {
            return shop -> {
                // Inactive shops are excluded before any other check.
                if (!shop.isActive()) {
                    return false;
                }
                
                // Query match (enhanced with fuzzy matching and tags)
                if (!query.isEmpty()) {
                    String shopName = shop.getShopName().toLowerCase();
                    String shopDesc = shop.getDescription().toLowerCase();
                    String owner = shop.getOwnerName().toLowerCase();
                    
                    // Create smart matcher
                    SearchHelper.SmartMatcher matcher = new SearchHelper.SmartMatcher(query, 0.7);
                    
                    // Check basic contains
                    boolean basicMatch = shopName.contains(query) || shopDesc.contains(query) || owner.contains(query);
                    
                    // Check fuzzy match
                    boolean fuzzyMatch = matcher.matches(shopName) || matcher.matches(shopDesc) || matcher.matches(owner);
                    
                    // Check items in shop
                    boolean itemMatch = shop.getItems().values().stream()
                        .anyMatch(item -> {
                            // Shops also match on the names and material tags of the items they
                            // hold; unlike item search, no alias lookup is done here.
                            String itemName = ItemUtils.getItemName(item.getItem()).toLowerCase();
                            return itemName.contains(query) || 
                                   matcher.matches(itemName) ||
                                   SearchHelper.matchesTags(item.getItem().getType(), query);
                        });
                    
                    if (!basicMatch && !fuzzyMatch && !itemMatch) {
                        return false;
                    }
                }
                
                // Owner filter
                if (ownerName != null && !shop.getOwnerName().equalsIgnoreCase(ownerName)) {
                    return false;
                }
                
                // World filter
                if (world != null && shop.getLocation() != null) {
                    if (!shop.getLocation().getWorld().equals(world)) {
                        return false;
                    }
                }
                
                // Distance filter
                if (nearLocation != null && shop.getLocation() != null) {
                    // The world is compared first because Bukkit's Location.distance throws
                    // IllegalArgumentException for locations in different worlds.
                    if (!shop.getLocation().getWorld().equals(nearLocation.getWorld()) ||
                        shop.getLocation().distance(nearLocation) > maxDistance) {
                        return false;
                    }
                }
                
                // Rating filter
                if (shop.getAverageRating() < minRating) {
                    return false;
                }
                
                // Has items filter
                if (hasItemsOnly && shop.getItems().isEmpty()) {
                    return false;
                }
                
                return true;
            };
        }
        
        /**
         * Builds a comparator from sortType; NEWEST and any unlisted value sort by creation time
         * descending.
         */
        public Comparator<PlayerShop> buildComparator() {
            switch (sortType) {
                case OLDEST:
                    return Comparator.comparing(PlayerShop::getCreatedTime);
                case RATING_HIGH_LOW:
                    return Comparator.comparing(PlayerShop::getAverageRating).reversed();
                case RATING_LOW_HIGH:
                    return Comparator.comparing(PlayerShop::getAverageRating);
                case NAME_AZ:
                    return Comparator.comparing(PlayerShop::getShopName);
                case NAME_ZA:
                    return Comparator.comparing(PlayerShop::getShopName).reversed();
                case VISITS_HIGH_LOW:
                    return Comparator.comparing(PlayerShop::getVisitCount).reversed();
                case DISTANCE_NEAR_FAR:
                    // Distance sorting needs a reference point; without one it falls back to
                    // newest first, and shops with no location sort last through Double.MAX_VALUE.
                    if (nearLocation != null) {
                        return Comparator.comparing(shop -> 
                            shop.getLocation() != null ? shop.getLocation().distance(nearLocation) : Double.MAX_VALUE);
                    }
                    return Comparator.comparing(PlayerShop::getCreatedTime).reversed();
                case NEWEST:
                default:
                    return Comparator.comparing(PlayerShop::getCreatedTime).reversed();
            }
        }
        
        /**
         * Shop results get no relevance ranking even when a query is set; the sort type alone
         * decides order.
         */
        public List<PlayerShop> search(List<PlayerShop> shops) {
            return shops.stream()
                .filter(buildPredicate())
                .sorted(buildComparator())
                .limit(maxResults)
                .collect(Collectors.toList());
        }
    }
    
    /**
     * Creates a new search filter for marketplace items.
     */
    public static SearchFilter createItemSearch() {
        return new SearchFilter();
    }
    
    /**
     * Creates a new search filter for player shops.
     */
    public static ShopSearchFilter createShopSearch() {
        return new ShopSearchFilter();
    }
    
    /**
     * Extracts search keywords from a query string.
     */
    public static List<String> extractKeywords(String query) {
        // Splits on runs of whitespace and drops words of two characters or fewer, e.g. "a diamond
        // sw" gives ["diamond"]; a leading space yields an empty first token, which the length
        // filter also drops.
        return Arrays.stream(query.toLowerCase().split("\\s+"))
            .filter(word -> word.length() > 2)
            .collect(Collectors.toList());
    }
    
    /**
     * Checks if text matches all search keywords.
     */
    public static boolean matchesKeywords(String text, List<String> keywords) {
        String lowerText = text.toLowerCase();
        // Every keyword must match; an empty keyword list matches any text.
        return keywords.stream().allMatch(keyword -> {
            // First try exact match with expanded terms
            Set<String> expanded = SearchHelper.expandSearchTerms(keyword);
            // Any expanded form of the keyword appearing as a substring of the lowercased text
            // counts as a match.
            if (expanded.stream().anyMatch(lowerText::contains)) {
                return true;
            }
            
            // Then try fuzzy matching
            return SearchHelper.calculateFuzzyScore(lowerText, keyword) > 0.7;
        });
    }
    
    /**
     * Gets suggested corrections for a query.
     */
    public static List<String> getSuggestions(String query) {
        return SearchHelper.suggestCorrections(query);
    }
    
    /**
     * Performs a smart search and returns matching materials with their relevance scores.
     */
    public static Map<Material, Double> searchMaterials(String query) {
        Map<Material, Double> results = new HashMap<>();
        // Uses a looser 0.5 threshold than the item filter's 0.7, so more materials qualify as
        // suggestions.
        SearchHelper.SmartMatcher matcher = new SearchHelper.SmartMatcher(query, 0.5);
        
        // Check aliases first (highest priority)
        List<Material> aliased = SearchHelper.getMaterialsFromAlias(query);
        for (Material mat : aliased) {
            // Alias hits get the top score of 1.0, and the containsKey check below stops the scan
            // from overwriting them.
            results.put(mat, 1.0);
        }
        
        // Check all materials for relevance
        for (Material material : Material.values()) {
            if (!results.containsKey(material)) {
                // Material names are turned into words for scoring, e.g. DIAMOND_SWORD becomes
                // "diamond sword".
                String name = material.name().toLowerCase().replace("_", " ");
                double score = matcher.getScore(name);
                
                // A tag match keeps the material even when its score is 0.5 or below, and it is
                // stored with that low score.
                if (score > 0.5 || SearchHelper.matchesTags(material, query)) {
                    results.put(material, score);
                }
            }
        }
        
        // The HashMap has no order, so ranking by relevance is left to the caller through the
        // scores.
        return results;
    }
}
