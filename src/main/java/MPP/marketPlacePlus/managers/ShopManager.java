/*
 * Keeps every player shop in memory, keyed by its id, next to an index from each owner to the ids
 * of that owner's shops. Each create, rename, relocate, visit or delete changes these maps and
 * also saves or deletes the shop through the shop data manager. loadShops rebuilds both maps from
 * storage, and saveShops writes them back. The player-facing create, delete and teleport paths
 * also check config limits, charge or refund through the economy manager, send language messages,
 * and move items between the shop chest, the owner's inventory and the collection box.
 */
package MPP.marketPlacePlus.managers;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.gui.PlayerShopGUI;
import MPP.marketPlacePlus.models.CollectableItem;
import MPP.marketPlacePlus.models.PlayerShop;
import MPP.marketPlacePlus.utils.AntiScamUtils;
import MPP.marketPlacePlus.utils.PlayerUtils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ShopManager {
    private final MarketPlacePlus plugin;
    /**
     * Shop id to shop; every create, load and delete path updates this map together with the owner
     * index below.
     */
    private final Map<String, PlayerShop> shops;
    /**
     * Owner id to the ids of that owner's shops, in the order they were added; getPlayerShop and
     * getPlayerShopCount read only this index.
     */
    private final Map<UUID, List<String>> playerShops;
    
    public ShopManager(MarketPlacePlus plugin) {
        this.plugin = plugin;
        this.shops = new ConcurrentHashMap<>();
        this.playerShops = new ConcurrentHashMap<>();
    }
    
    /**
     * Each check that fails sends its own message and returns false before any money moves. The
     * cost is withdrawn only after every check has passed, and then the shop is built, placed at
     * the owner's position, saved and indexed.
     */
    public boolean createShop(Player owner, String shopName, String description) {
        if (PlayerUtils.checkBanned(owner, plugin)) {
            return false;
        }
        
        UUID ownerId = owner.getUniqueId();
        
        if (!isValidShopName(shopName)) {
            plugin.getLanguageManager().send(owner, "shop.invalid-name");
            return false;
        }
        
        if (!isValidDescription(description)) {
            plugin.getLanguageManager().send(owner, "shop.invalid-description");
            return false;
        }
        
        if (isDuplicateShopName(ownerId, shopName)) {
            plugin.getLanguageManager().send(owner, "shop.duplicate-name");
            return false;
        }
        
        int maxShops = plugin.getConfig().getInt("player-shops.max-shops-per-player", 1);
        // The check is greater-or-equal, so with the default of 1 an owner who already has one
        // shop is refused a second.
        if (getPlayerShopCount(ownerId) >= maxShops) {
            plugin.getLanguageManager().send(owner, "shop.max-shops-with-count", "max", maxShops);
            return false;
        }
        
        double creationCost = plugin.getConfig().getDouble("player-shops.shop-creation-cost", 1000.0);
        if (!plugin.getEconomyManager().hasBalance(owner, creationCost)) {
            plugin.getLanguageManager().send(owner, "shop.creation-cost", "amount", 
                plugin.getEconomyManager().formatMoney(creationCost));
            return false;
        }
        
        // Deduct the creation cost
        plugin.getEconomyManager().withdrawPlayer(owner, creationCost);
        
        String id = UUID.randomUUID().toString();
        PlayerShop shop = new PlayerShop(id, ownerId, owner.getName(), shopName, description, LocalDateTime.now());
        
        // Set the shop location
        shop.setLocation(owner.getLocation().clone());
        
        plugin.getShopDataManager().saveShop(shop);
        
        shops.put(id, shop);
        playerShops.computeIfAbsent(ownerId, k -> new ArrayList<>()).add(id);
        
        plugin.getLanguageManager().send(owner, "shop.created");
        plugin.getLanguageManager().send(owner, "ext.shop.location-line", "location", shop.getLocationString());
        return true;
    }
    
    /**
     * Skips the ban, name, limit and cost checks, and sets no location; the caller gets the saved
     * and indexed shop back.
     */
    public PlayerShop createShop(UUID ownerId, String ownerName, String shopName, String description) {
        String id = UUID.randomUUID().toString();
        PlayerShop shop = new PlayerShop(id, ownerId, ownerName, shopName, description, LocalDateTime.now());
        
        plugin.getShopDataManager().saveShop(shop);
        
        shops.put(id, shop);
        playerShops.computeIfAbsent(ownerId, k -> new ArrayList<>()).add(id);
        
        return shop;
    }
    
    /**
     * Does nothing and returns false unless the shop exists and the caller owns it. Locking on the
     * shop object keeps the stock and earnings read here in step with other code that locks the
     * same shop.
     */
    public boolean deleteShop(Player owner, String shopId) {
        PlayerShop shop = shops.get(shopId);
        if (shop != null && shop.getOwnerId().equals(owner.getUniqueId())) {
            
            synchronized (shop) {
                List<ItemStack> itemsToReturn = new ArrayList<>();
                double earningsToReturn = shop.getTotalEarnings();
                
                // Each listing becomes one stack sized to its stock, with the anti-scam id
                // cleared, while the same amount is taken out of the shop's chest.
                for (PlayerShop.ShopItem shopItem : shop.getItems().values()) {
                    ItemStack item = shopItem.getItem().clone();
                    item.setAmount(shopItem.getStock());
                    AntiScamUtils.clearItemUUID(item, plugin);
                    itemsToReturn.add(item);
                    PlayerShopGUI.removeItemsFromChest(plugin, shop, shopItem.getItem(), shopItem.getStock());
                }
                
                // The shop leaves storage and both maps before anything is handed out, so the
                // items and earnings are already in hand when it is gone.
                plugin.getShopDataManager().deleteShop(shopId);
                shops.remove(shopId);
                
                List<String> ownerShopIds = playerShops.get(owner.getUniqueId());
                if (ownerShopIds != null) {
                    ownerShopIds.remove(shopId);
                }
                
                int itemsReturned = 0;
                List<ItemStack> overflowItems = new ArrayList<>();
                
                // Only stacks that fit whole are counted. For example, a stack of 64 where only 40
                // fit leaves 24 as leftover: those go to overflow, and none of the 64 are added to
                // the count.
                for (ItemStack item : itemsToReturn) {
                    Map<Integer, ItemStack> leftover = owner.getInventory().addItem(item);
                    if (!leftover.isEmpty()) {
                        overflowItems.addAll(leftover.values());
                    } else {
                        itemsReturned += item.getAmount();
                    }
                }
                
                if (!overflowItems.isEmpty()) {
                    // Leftovers go to the owner's collection box as shop returns with a price of
                    // 0.0.
                    plugin.getCollectionManager().addItemsWithDuplicateCheck(
                        owner.getUniqueId(),
                        overflowItems,
                        CollectableItem.CollectionType.SHOP_RETURN,
                        0.0
                    );
                }
                
                if (earningsToReturn > 0) {
                    plugin.getEconomyManager().depositPlayer(owner, earningsToReturn);
                    plugin.getLanguageManager().send(owner, "shop.earnings-collected", "amount", 
                        plugin.getEconomyManager().formatMoney(earningsToReturn));
                }
                
                if (itemsReturned > 0) {
                    plugin.getLanguageManager().send(owner, "shop.items-returned", "count", itemsReturned);
                }
            }
            
            return true;
        }
        return false;
    }
    
    public PlayerShop getShop(String shopId) {
        return shops.get(shopId);
    }
    
    public void saveShop(PlayerShop shop) {
        plugin.getShopDataManager().saveShop(shop);
    }
    
    /**
     * Ids that have no shop in the main map are skipped. An owner with no entry gets a new empty
     * list.
     */
    public List<PlayerShop> getPlayerShops(UUID playerId) {
        List<String> ids = playerShops.get(playerId);
        if (ids == null) return new ArrayList<>();
        
        return ids.stream()
                .map(shops::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
    
    public List<PlayerShop> getActiveShops() {
        return shops.values().stream()
                .filter(PlayerShop::isActive)
                .collect(Collectors.toList());
    }
    
    /**
     * Both maps are emptied first, so after a reload only shops returned by storage remain, and
     * the owner index holds each loaded shop once.
     */
    public void loadShops() {
        shops.clear();
        playerShops.clear();
        
        List<PlayerShop> savedShops = plugin.getShopDataManager().loadAllShops();
        for (PlayerShop shop : savedShops) {
            shops.put(shop.getId(), shop);
            playerShops.computeIfAbsent(shop.getOwnerId(), k -> new ArrayList<>()).add(shop.getId());
        }
    }
    
    public void loadPlayerShops(UUID playerId) {
        getPlayerShops(playerId);
    }
    
    /**
     * Each shop is passed to the data manager first, and forceSave comes last so the flush covers
     * all of them.
     */
    public void saveShops() {
        // Save all shops individually, then flush
        for (PlayerShop shop : shops.values()) {
            plugin.getShopDataManager().saveShop(shop);
        }
        plugin.getShopDataManager().forceSave();
    }
    
    /**
     * Needs ownership, a valid name, and no other shop of the same owner with that name, ignoring
     * case. Changing only the case, such as "shop" to "Shop", is allowed, because the duplicate
     * check would otherwise find the shop itself.
     */
    public boolean updateShopName(Player owner, String shopId, String newName) {
        PlayerShop shop = shops.get(shopId);
        if (shop != null && shop.getOwnerId().equals(owner.getUniqueId())
                && isValidShopName(newName) && (newName.equalsIgnoreCase(shop.getShopName())
                        || !isDuplicateShopName(owner.getUniqueId(), newName))) {
            shop.setShopName(newName);
            plugin.getShopDataManager().saveShop(shop);
            return true;
        }
        return false;
    }
    
    public void cleanupAbandonedShops() {
        // Remove shops older than 30 days that have never earned anything
        LocalDateTime cutoff = LocalDateTime.now().minusDays(30);
        // The ids are collected before anything is removed, so the map is not changed while it is
        // being streamed. The earnings test is an exact equality with zero.
        List<String> toRemove = shops.values().stream()
                .filter(shop -> shop.getCreatedTime().isBefore(cutoff) && shop.getTotalEarnings() == 0)
                .map(PlayerShop::getId)
                .collect(Collectors.toList());
        
        for (String id : toRemove) {
            PlayerShop shop = shops.remove(id);
            if (shop != null) {
                // Returning null from computeIfPresent removes the owner's entry once the last id
                // is gone.
                playerShops.computeIfPresent(shop.getOwnerId(), (k, list) -> {
                    list.remove(id);
                    return list.isEmpty() ? null : list;
                });
                plugin.getShopDataManager().deleteShop(id);
            }
        }
    }
    
    /**
     * Newest first: the comparison runs b against a on creation time.
     */
    public List<PlayerShop> getAllActiveShops() {
        return shops.values().stream()
                .filter(PlayerShop::isActive)
                .sorted((a, b) -> b.getCreatedTime().compareTo(a.getCreatedTime()))
                .collect(Collectors.toList());
    }
    
    /**
     * A case-insensitive substring match on name, owner name or description, over active shops
     * only. An empty query matches every active shop.
     */
    public List<PlayerShop> searchShops(String query) {
        String lowerQuery = query.toLowerCase();
        return shops.values().stream()
            .filter(PlayerShop::isActive)
            .filter(shop -> 
                shop.getShopName().toLowerCase().contains(lowerQuery) ||
                shop.getOwnerName().toLowerCase().contains(lowerQuery) ||
                shop.getDescription().toLowerCase().contains(lowerQuery)
            )
            .collect(Collectors.toList());
    }
    
    /**
     * Each visit is saved straight away, so an unknown id changes nothing and saves nothing.
     */
    public void incrementVisitCount(String shopId) {
        PlayerShop shop = shops.get(shopId);
        if (shop != null) {
            shop.incrementVisitCount();
            plugin.getShopDataManager().saveShop(shop);
        }
    }
    
    /**
     * Gives back no items or earnings, unlike the player version. When the owner's last id is
     * removed, the owner's entry is dropped.
     */
    public void deleteShop(String shopId) {
        plugin.getShopDataManager().deleteShop(shopId);
        PlayerShop shop = shops.remove(shopId);
        if (shop != null) {
            playerShops.computeIfPresent(shop.getOwnerId(), (k, list) -> {
                list.remove(shopId);
                return list.isEmpty() ? null : list;
            });
        }
    }
    
    /**
     * A new list, so callers can change it without touching the map.
     */
    public List<PlayerShop> getAllShops() {
        return new ArrayList<>(shops.values());
    }
    
    public void openShop(Player player, PlayerShop shop) {
        if (shop != null && shop.isActive()) {
            incrementVisitCount(shop.getId());
            new PlayerShopGUI(player, plugin, shop).open();
        } else {
            plugin.getLanguageManager().send(player, "ext.shop.shop-not-available");
        }
    }
    
    // Method overload for UUID
    public PlayerShop getShop(UUID shopId) {
        // Works only for shops whose id string is a UUID's toString form, which is how the create
        // methods build their ids.
        return shops.get(shopId.toString());
    }
    
    // Method to get shop by partial ID
    public PlayerShop getShopByPartialId(String partialId) {
        // Returns the first key that starts with the prefix. Map iteration order is not defined,
        // so when several ids share the prefix, which shop comes back is not fixed. An empty
        // prefix matches any shop.
        for (Map.Entry<String, PlayerShop> entry : shops.entrySet()) {
            if (entry.getKey().startsWith(partialId)) {
                return entry.getValue();
            }
        }
        return null;
    }
    
    // Method to delete shop (admin version)
    public void deleteShopAdmin(UUID shopId) {
        String id = shopId.toString();
        // The shop leaves storage even when it is not in memory. The owner's list may be left
        // empty rather than removed, and getPlayerShopCount still reports 0 in that case.
        plugin.getShopDataManager().deleteShop(id);
        PlayerShop shop = shops.get(id);
        if (shop != null) {
            shops.remove(id);
            List<String> playerShopIds = playerShops.get(shop.getOwnerId());
            if (playerShopIds != null) {
                playerShopIds.remove(id);
            }
        }
    }
    
    // Remove every shop owned by the player
    public void removeAllPlayerShops(UUID playerId) {
        List<String> shopIds = playerShops.get(playerId);
        if (shopIds != null) {
            // The loop runs over a copy because the owner's whole list is dropped after it.
            for (String id : new ArrayList<>(shopIds)) {
                plugin.getShopDataManager().deleteShop(id);
                shops.remove(id);
            }
            playerShops.remove(playerId);
        }
    }
    
    // Get player shop count
    public int getPlayerShopCount(UUID playerId) {
        List<String> shopIds = playerShops.get(playerId);
        return shopIds != null ? shopIds.size() : 0;
    }
    
    // Get nearby shops
    public List<PlayerShop> getNearbyShops(Location location, double radius) {
        // The filter on the world comes before the distance, because Bukkit's Location.distance
        // throws for locations in different worlds.
        if (location == null || location.getWorld() == null) {
            return new ArrayList<>();
        }
        
        return shops.values().stream()
            .filter(PlayerShop::isActive)
            .filter(shop -> shop.getLocation() != null)
            .filter(shop -> shop.getLocation().getWorld() != null)
            .filter(shop -> shop.getLocation().getWorld().equals(location.getWorld()))
            .filter(shop -> shop.getLocation().distance(location) <= radius)
            .sorted((a, b) -> Double.compare(
                a.getLocation().distance(location),
                b.getLocation().distance(location)
            ))
            .collect(Collectors.toList());
    }
    
    // Get nearest shop
    public PlayerShop getNearestShop(Location location) {
        // Keeps active shops in the same world and returns the one with the smallest distance, or
        // null when none is left.
        return shops.values().stream()
            .filter(PlayerShop::isActive)
            .filter(shop -> shop.getLocation() != null)
            .filter(shop -> shop.getLocation().getWorld() != null)
            .filter(shop -> location.getWorld() != null)
            .filter(shop -> shop.getLocation().getWorld().equals(location.getWorld()))
            .min((a, b) -> Double.compare(
                a.getLocation().distance(location),
                b.getLocation().distance(location)
            ))
            .orElse(null);
    }
    
    // Shop location teleportation
    public boolean teleportToShop(Player player, String shopId) {
        PlayerShop shop = shops.get(shopId);
        if (shop == null || !shop.isActive()) {
            plugin.getLanguageManager().send(player, "shop.shop-not-found");
            return false;
        }
        
        if (shop.getLocation() == null) {
            plugin.getLanguageManager().send(player, "shop.shop-location-not-set");
            return false;
        }
        
        // Check if player has permission to teleport
        if (!player.hasPermission("marketplaceplus.shop.teleport")) {
            plugin.getLanguageManager().send(player, "shop.no-permission-teleport");
            return false;
        }
        
        // Check teleport cost
        double teleportCost = plugin.getConfig().getDouble("player-shops.teleport-cost", 100.0);
        // The fee is skipped when it is zero or less, or when the player has the bypass
        // permission. It is withdrawn before the teleport, and only after the balance check.
        if (teleportCost > 0 && !player.hasPermission("marketplaceplus.admin.bypass.fee")) {
            if (!plugin.getEconomyManager().hasBalance(player, teleportCost)) {
                plugin.getLanguageManager().send(player, "shop.teleport-cost", "amount", 
                    plugin.getEconomyManager().formatMoney(teleportCost));
                return false;
            }
            plugin.getEconomyManager().withdrawPlayer(player, teleportCost);
        }
        
        player.teleport(shop.getLocation());
        plugin.getLanguageManager().send(player, "shop.teleported", "shop", shop.getShopName());
        // A teleport counts as a visit and saves the shop, the same as opening its GUI.
        incrementVisitCount(shopId);
        return true;
    }
    
    // Set shop location
    public boolean setShopLocation(Player owner, String shopId) {
        // Only the owner may move a shop. The new spot is the owner's current position, saved at
        // once.
        PlayerShop shop = shops.get(shopId);
        if (shop == null || !shop.getOwnerId().equals(owner.getUniqueId())) {
            return false;
        }
        
        shop.setLocation(owner.getLocation().clone());
        plugin.getShopDataManager().saveShop(shop);
        plugin.getLanguageManager().send(owner, "ext.shop.location-updated");
        plugin.getLanguageManager().send(owner, "ext.shop.new-location", "location", shop.getLocationString());
        return true;
    }
    
    // Get shops in specific world
    public List<PlayerShop> getShopsInWorld(World world) {
        return shops.values().stream()
            .filter(PlayerShop::isActive)
            .filter(shop -> shop.getLocation() != null)
            .filter(shop -> shop.getLocation().getWorld() != null)
            .filter(shop -> shop.getLocation().getWorld().equals(world))
            .collect(Collectors.toList());
    }
    
    // Shop name validation
    private boolean isValidShopName(String name) {
        // The trim only decides emptiness. The regex allows whitespace, so "My Shop!" passes,
        // while "Shop#1" fails on the "#" and a name of only spaces fails the trim check.
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        
        // Check for valid characters (alphanumeric, spaces, and basic punctuation)
        return name.matches("^[a-zA-Z0-9\\s\\-_.,!']+$");
    }
    
    // Description validation
    private boolean isValidDescription(String description) {
        // Null or empty counts as valid. A description of only spaces passes the regex, since \s
        // is allowed.
        if (description == null || description.isEmpty()) {
            return true; // Empty description is valid
        }
        
        // Check for valid characters (alphanumeric, spaces, and basic punctuation)
        return description.matches("^[a-zA-Z0-9\\s\\-_.,!?':;()]+$");
    }
    
    // Duplicate shop name check
    private boolean isDuplicateShopName(UUID ownerId, String shopName) {
        // A case-insensitive match against the names of the owner's shops.
        List<PlayerShop> playerShopList = getPlayerShops(ownerId);
        return playerShopList.stream()
            .anyMatch(shop -> shop.getShopName().equalsIgnoreCase(shopName));
    }
    
    // Get player shop (first shop)
    public PlayerShop getPlayerShop(UUID playerId) {
        // Returns the shop at the front of the owner's list, which is the first one created or
        // loaded for them.
        List<String> shopIds = playerShops.get(playerId);
        if (shopIds != null && !shopIds.isEmpty()) {
            return shops.get(shopIds.get(0));
        }
        return null;
    }
    
    // Create shop directly
    public void createShop(PlayerShop shop) {
        plugin.getShopDataManager().saveShop(shop);
        shops.put(shop.getId(), shop);
        playerShops.computeIfAbsent(shop.getOwnerId(), k -> new ArrayList<>()).add(shop.getId());
    }
    
    // Update shop
    public void updateShop(PlayerShop shop) {
        // Replaces the map entry only, so the owner index is left as it is.
        plugin.getShopDataManager().saveShop(shop);
        shops.put(shop.getId(), shop);
    }
    
    // Top 10 active shops by total earnings
    public List<PlayerShop> getTopShops() {
        // Sorted by total earnings, highest first, then cut to 10.
        return shops.values().stream()
            .filter(PlayerShop::isActive)
            .sorted((a, b) -> Double.compare(b.getTotalEarnings(), a.getTotalEarnings()))
            .limit(10)
            .collect(Collectors.toList());
    }
}
