/*
 * Lists player shops for admins, 28 per page, with sorting, search and per-shop actions chosen by
 * click type. The constructor loads and sorts the list. setupGUI then draws the control row,
 * statistics over the loaded list, the page's tiles and the page arrows. Search swaps a screen's
 * list for the matches and stores the query, so a later reload repeats the search. Paging opens a
 * new screen for the neighbouring page number.
 */
package MPP.marketPlacePlus.gui.admin;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.gui.BaseGUI;
import MPP.marketPlacePlus.models.PlayerShop;
import MPP.marketPlacePlus.utils.TimeUtils;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Admin shop management GUI
 */
public class AdminShopsGUI extends BaseGUI {
    private final MarketPlacePlus plugin;
    /**
     * One-based page number, also shown in the title; page 1 starts at list index 0.
     */
    private final int page;
    /**
     * The shops that are shown and counted: either the manager's full list or search results,
     * sorted by currentSort.
     */
    private List<PlayerShop> allShops;
    /**
     * The search text of a results screen, or null when it shows every shop.
     */
    private String query;
    private static final int ITEMS_PER_PAGE = 28;
    
    /**
     * Declaration order is the cycle order of the sort button: RATING, NAME, OWNER, ITEMS, NEWEST,
     * then back to RATING.
     */
    private enum SortType {
        RATING, NAME, OWNER, ITEMS, NEWEST
    }
    private SortType currentSort = SortType.RATING;
    
    public AdminShopsGUI(MarketPlacePlus plugin, Player player, int page) {
        super(player, "§c§lManage All Shops - Page " + page, 6);
        this.plugin = plugin;
        this.page = page;
        loadShops();
    }
    
    private void loadShops() {
        // Copied into a new list so sorting does not reorder the manager's collection. Read again
        // after a delete, so the redrawn screen shows the shops as they are now.
        allShops = new ArrayList<>(query == null ? plugin.getShopManager().getAllShops()
                : plugin.getAdminManager().searchShops(query));
        
        // Sort shops
        sortShops();
    }
    
    /**
     * RATING, ITEMS and NEWEST sort descending by comparing b against a. NAME and OWNER use
     * ascending String order, which is case-sensitive, so "Zed" comes before "apple". List.sort is
     * stable, so ties keep their previous order.
     */
    private void sortShops() {
        switch (currentSort) {
            case RATING:
                allShops.sort((a, b) -> Double.compare(b.getAverageRating(), a.getAverageRating()));
                break;
            case NAME:
                allShops.sort(Comparator.comparing(PlayerShop::getShopName));
                break;
            case OWNER:
                allShops.sort(Comparator.comparing(PlayerShop::getOwnerName));
                break;
            case ITEMS:
                allShops.sort((a, b) -> Integer.compare(b.getItemsAsItemStacks().size(), a.getItemsAsItemStacks().size()));
                break;
            case NEWEST:
                allShops.sort((a, b) -> b.getCreatedTime().compareTo(a.getCreatedTime()));
                break;
        }
    }
    
    @Override
    public void setupGUI() {
        fillBorder(Material.RED_STAINED_GLASS_PANE);
        
        // Back button
        ItemStack backButton = createItem(Material.BARRIER, "§cBack to Admin Panel", "§7Click to return");
        setItem(45, backButton, event -> navigateTo(new AdminPanelGUI(plugin, player)));
        
        // Sort button
        ItemStack sortButton = createItem(Material.HOPPER,
            "§eSort By: §f" + currentSort.name(),
            "§7Click to change sorting",
            "",
            "§7Current: §e" + currentSort.name()
        );
        setItem(47, sortButton, event -> {
            // Takes the next ordinal modulo 5, so NEWEST (4) wraps to RATING (0); the list is
            // re-sorted in place and the page number is kept.
            currentSort = SortType.values()[(currentSort.ordinal() + 1) % SortType.values().length];
            sortShops();
            refresh();
        });
        
        // Search button
        ItemStack searchButton = createItem(Material.COMPASS,
            "§eSearch Shops",
            "§7Search by shop name,",
            "§7description, or owner",
            "",
            "§eClick to search"
        );
        setItem(49, searchButton, event -> {
            player.closeInventory();
            plugin.getLanguageManager().send(player, "ext.admin2.search-prompt");
            
            // An empty result sends the query back in a message and opens the full list.
            // Otherwise, the results screen's constructor first loads every shop, and that list is
            // then replaced by the matches. query is set so that a delete on that screen reloads
            // the search, not all shops.
            MarketPlacePlus.getInstance().getChatInputManager().waitForInput(player, input -> {
                List<PlayerShop> searchResults = plugin.getAdminManager().searchShops(input);
                if (searchResults.isEmpty()) {
                    plugin.getLanguageManager().send(player, "ext.admin2.no-shops-match", "query", input);
                    new AdminShopsGUI(plugin, player, 1).open();
                } else {
                    AdminShopsGUI results = new AdminShopsGUI(plugin, player, 1);
                    results.allShops = searchResults;
                    results.query = input;
                    results.sortShops();
                    results.open();
                }
            });
        });
        
        // Statistics
        ItemStack statsItem = createItem(Material.BOOK,
            "§6§lShop Statistics",
            "§7Total Shops: §e" + allShops.size(),
            "§7Total Items: §e" + allShops.stream().mapToInt(s -> s.getItemsAsItemStacks().size()).sum(),
            "§7Average Rating: §e" + String.format("%.1f", allShops.stream().mapToDouble(PlayerShop::getAverageRating).average().orElse(0)),
            "",
            "§7Shops with items: §e" + allShops.stream().filter(s -> !s.getItemsAsItemStacks().isEmpty()).count()
        );
        // The figures cover allShops, so on a results screen they describe only the matches. The
        // average falls back to 0 for an empty list.
        setItem(51, statsItem, null);
        
        // Bulk actions
        ItemStack bulkActions = createItem(Material.TNT,
            "§c§lBulk Actions",
            "§7Delete empty shops",
            "§7Delete inactive shops",
            "",
            "§cClick for options"
        );
        // Only sends two messages; no shop is changed.
        setItem(53, bulkActions, event -> {
            plugin.getLanguageManager().send(player, "ext.admin2.bulk-actions-header");
            plugin.getLanguageManager().send(player, "ext.admin2.coming-soon");
        });
        
        // Display shops
        int startIndex = (page - 1) * ITEMS_PER_PAGE;
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, allShops.size());
        
        int slot = 10;
        for (int i = startIndex; i < endIndex; i++) {
            while (slot % 9 == 0 || slot % 9 == 8) slot++; // Skip edges
            if (slot >= 44) break; // Stop before bottom row
            
            PlayerShop shop = allShops.get(i);
            ItemStack shopItem = new ItemStack(shop.getIcon() != null ? shop.getIcon() : Material.CHEST);
            ItemMeta meta = shopItem.getItemMeta();
            
            meta.setDisplayName("§e" + shop.getShopName());
            
            List<String> lore = new ArrayList<>();
            lore.add("§7" + shop.getDescription());
            lore.add("");
            lore.add("§7Owner: §f" + shop.getOwnerName());
            lore.add("§7Items: §e" + shop.getItemsAsItemStacks().size());
            lore.add("§7Rating: " + shop.getFormattedRating());
            lore.add("§7Location: §f" + shop.getLocationString());
            lore.add("§7Created: §e" + TimeUtils.formatTime(System.currentTimeMillis() - shop.getCreatedTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()));
            lore.add("");
            lore.add("§c§lAdmin Actions:");
            lore.add("§e§lLeft Click §7to view details");
            lore.add("§e§lRight Click §7to delete shop");
            lore.add("§e§lShift-Left §7to teleport");
            lore.add("§e§lShift-Right §7to manage owner");
            
            meta.setLore(lore);
            shopItem.setItemMeta(meta);
            
            setItem(slot, shopItem, event -> {
                // Shift checks come first because isLeftClick and isRightClick are also true for
                // shift clicks; in the other order, shift-left would open details and shift-right
                // would delete. Teleport here uses only the shop location, not the chest.
                if (event.isShiftClick() && event.isLeftClick()) {
                    // Teleport to shop
                    if (shop.getLocation() != null) {
                        player.teleport(shop.getLocation());
                        plugin.getLanguageManager().send(player, "ext.admin2.teleported-to", "shop", shop.getShopName());
                        playSuccessSound();
                    } else {
                        plugin.getLanguageManager().send(player, "ext.admin2.shop-location-not-set");
                        playErrorSound();
                    }
                } else if (event.isShiftClick() && event.isRightClick()) {
                    // Manage owner
                    navigateTo(new AdminPlayerManageGUI(plugin, player, 
                        Bukkit.getOfflinePlayer(shop.getOwnerId())));
                } else if (event.isLeftClick()) {
                    // View shop details
                    navigateTo(new AdminShopDetailsGUI(plugin, player, shop));
                } else if (event.isRightClick()) {
                    // Delete shop
                    if (plugin.getAdminManager().deletePlayerShop(shop.getIdAsUUID(), player)) {
                        plugin.getLanguageManager().send(player, "ext.admin2.shop-deleted-success");
                        playSuccessSound();
                        // A plain right click deletes with no confirmation. On success the list is
                        // read again, repeating the search when query is set, so the removed shop
                        // is gone from the redrawn page.
                        loadShops();
                        refresh();
                    } else {
                        plugin.getLanguageManager().send(player, "ext.admin2.shop-delete-failed");
                        playErrorSound();
                    }
                }
            });
            
            slot++;
        }
        
        // Navigation
        int maxPages = (allShops.size() - 1) / ITEMS_PER_PAGE;
        // The last zero-based page index is (size - 1) / 28, and page - 1 converts the current
        // page to the same base. 57 shops give 2, meaning pages 1 to 3, and an empty list gives 0
        // by integer division. Each arrow builds a new screen for page - 1 or page + 1.
        addNavigationButtons(page - 1, maxPages,
            () -> navigateTo(new AdminShopsGUI(plugin, player, page - 1)),
            () -> navigateTo(new AdminShopsGUI(plugin, player, page + 1))
        );
    }
}
