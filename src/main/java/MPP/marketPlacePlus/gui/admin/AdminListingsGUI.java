/*
 * Gives admins a paged view of every unsold market listing, or of one search's results, with a
 * sort button, statistics and actions on each listing. loadListings reads listings from the
 * auction manager or from the admin manager's search, drops sold ones, caches one display name per
 * seller and sorts them. setupGUI then draws the controls and one page of up to 28 listings into
 * the inner grid. Page numbers here are one-based and are converted to zero-based for the shared
 * navigation buttons. Changing page builds a new screen, which starts again with no search text
 * and the newest-first order.
 */
package MPP.marketPlacePlus.gui.admin;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.gui.BaseGUI;
import MPP.marketPlacePlus.models.MarketItem;
import MPP.marketPlacePlus.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Admin GUI for managing all listings
 */
public class AdminListingsGUI extends BaseGUI {
    
    private final MarketPlacePlus plugin;
    /**
     * One-based page number; page 1 covers list indexes 0 to 27.
     */
    private final int page;
    private List<MarketItem> allListings;
    /**
     * The search text of a results screen, or null when it shows every listing.
     */
    private String query;
    /**
     * Holds the name from the first listing seen for each seller, with "Unknown" where that name
     * is null; both the lore and the SELLER sort read it, so each comparison is only a map lookup.
     */
    private java.util.Map<UUID, String> sellerNames;
    private static final int ITEMS_PER_PAGE = 28;
    /**
     * Belongs to this screen instance only; any newly built screen starts at NEWEST.
     */
    private SortType currentSort = SortType.NEWEST;
    
    public AdminListingsGUI(MarketPlacePlus plugin, Player player, int page) {
        super(player, "§c§lManage All Listings - Page " + page, 6);
        this.plugin = plugin;
        this.page = page;
        // query is still null at this point, so the constructor always loads the full listing set;
        // the search callback overwrites it afterwards.
        loadListings();
    }
    
    private void loadListings() {
        // Sorted as a copy, so the auction manager's own list keeps its order. Read again after a
        // delete or expire, so the redrawn screen shows the listings as they are now.
        allListings = new ArrayList<>(query == null ? plugin.getAuctionManager().getAllListings()
                : plugin.getAdminManager().searchListings(query));
        // Sold items are removed from the copy, so they are never shown or counted in the
        // statistics.
        allListings.removeIf(MarketItem::isSold);

        sellerNames = new java.util.HashMap<>();
        for (MarketItem item : allListings) {
            UUID id = item.getSellerId();
            // Only the first listing of each seller sets the name, so later listings with a
            // different stored name do not change it.
            if (!sellerNames.containsKey(id)) {
                sellerNames.put(id, item.getSellerName() != null ? item.getSellerName() : "Unknown");
            }
        }

        // Must run after sellerNames is filled, because the SELLER order reads from it.
        sortListings();
    }

    private String sellerName(UUID id) {
        String n = sellerNames.get(id);
        // Falls back for ids that are not in the map, such as sellers in search results swapped in
        // after the map was built.
        return n != null ? n : "Unknown";
    }
    
    /**
     * Sorts allListings in place; NEWEST and PRICE_HIGH swap the comparison arguments to get
     * descending order.
     */
    private void sortListings() {
        switch (currentSort) {
            case NEWEST -> allListings.sort((a, b) -> b.getListedTime().compareTo(a.getListedTime()));
            case OLDEST -> allListings.sort(Comparator.comparing(MarketItem::getListedTime));
            case PRICE_HIGH -> allListings.sort((a, b) -> Double.compare(b.getPrice(), a.getPrice()));
            case PRICE_LOW -> allListings.sort(Comparator.comparingDouble(MarketItem::getPrice));
            // Compares the cached names without regard to case, so "alex" sorts before "Bob".
            case SELLER -> allListings.sort((a, b) ->
                    sellerName(a.getSellerId()).compareToIgnoreCase(sellerName(b.getSellerId())));
        }
    }
    
    @Override
    public void setupGUI() {
        fillBorder(Material.RED_STAINED_GLASS_PANE);
        
        // Back button
        ItemStack backButton = createItem(Material.BARRIER, "§cBack to Admin Panel", "§7Click to return");
        setItem(45, backButton, e -> navigateTo(new AdminPanelGUI(plugin, player)));
        
        // Sort button
        ItemStack sortButton = createItem(Material.HOPPER, "§eSort By: §f" + currentSort.name(),
            "§7Click to change sorting",
            "",
            "§7Current: §e" + currentSort.name());
        setItem(47, sortButton, e -> {
            // Wraps from SELLER back to NEWEST and re-sorts the loaded list in place without
            // reading listings again.
            currentSort = SortType.values()[(currentSort.ordinal() + 1) % SortType.values().length];
            sortListings();
            refresh();
        });
        
        // Search button
        ItemStack searchButton = createItem(Material.COMPASS, "§eSearch Listings", 
            "§7Search by item name", "§7or seller name", "", "§eClick to search");
        setItem(49, searchButton, e -> {
            player.closeInventory();
            plugin.getLanguageManager().send(player, "ext.admin2.search-prompt");
            // The callback runs on the player's next chat input; when nothing matches, it sends
            // the no-match message and still opens an empty results screen.
            MarketPlacePlus.getInstance().getChatInputManager().waitForInput(player, input -> {
                List<MarketItem> searchResults = plugin.getAdminManager().searchListings(input);
                if (searchResults.isEmpty()) {
                    plugin.getLanguageManager().send(player, "ext.admin2.no-listings-match", "query", input);
                }
                // The constructor loads every listing; the next lines replace that list with the
                // results, record the query so that later delete and expire reloads repeat the
                // search, and sort.
                AdminListingsGUI results = new AdminListingsGUI(plugin, player, 1);
                results.allListings = searchResults;
                results.query = input;
                results.sortListings();
                results.open();
            });
        });
        
        // Statistics
        ItemStack statsItem = createItem(Material.BOOK, "§6§lListing Statistics",
            "§7Total Listings: §e" + allListings.size(),
            "§7Auctions: §d" + allListings.stream().filter(MarketItem::isAuction).count(),
            "§7Buy Now: §6" + allListings.stream().filter(item -> !item.isAuction()).count(),
            "",
            "§7Total Value: §a$" + String.format("%.2f", allListings.stream().mapToDouble(MarketItem::getPrice).sum()));
        // The counts and the total come from the loaded list; the total value sums getPrice over
        // every listing, including auctions, not their current bids.
        setItem(51, statsItem, null);
        
        // Bulk actions
        ItemStack bulkActions = createItem(Material.TNT, "§c§lBulk Actions", 
            "§7Mass delete listings", "§7by criteria", "", "§cClick for options");
        // Only sends two chat messages; no listing is changed.
        setItem(53, bulkActions, e -> {
            plugin.getLanguageManager().send(player, "ext.admin2.bulk-actions-header");
            plugin.getLanguageManager().send(player, "ext.admin2.coming-soon");
        });
        
        // Display listings
        int startIndex = (page - 1) * ITEMS_PER_PAGE;
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, allListings.size());
        
        int slot = 10;
        for (int i = startIndex; i < endIndex; i++) {
            // Skip border columns
            while (slot % 9 == 0 || slot % 9 == 8) {
                slot++;
            }
            if (slot >= 44) break;
            
            MarketItem listing = allListings.get(i);
            // The clone means the appended lore does not alter the listing's stored item stack.
            ItemStack displayItem = listing.getItemStack().clone();
            ItemMeta meta = displayItem.getItemMeta();
            
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§7§m                              ");
            lore.add("§7Seller: §f" + sellerName(listing.getSellerId()));
            lore.add("§7Price: §a$" + String.format("%.2f", listing.getPrice()));
            // Elapsed time is now minus the listing time, where the stored time is placed in the
            // server's default zone to get epoch milliseconds.
            lore.add("§7Listed: §e" + TimeUtils.formatTime(System.currentTimeMillis() - 
                listing.getListedTime().atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()));
            
            if (listing.isAuction()) {
                lore.add("§7Type: §dAuction");
                lore.add("§7Current Bid: §a$" + String.format("%.2f", listing.getCurrentBid()));
                lore.add("§7Bidders: §e" + listing.getBidders().size());
            } else {
                lore.add("§7Type: §6Buy Now");
            }
            
            lore.add("");
            lore.add("§c§lAdmin Actions:");
            lore.add("§e§lLeft Click §7to delete");
            lore.add("§e§lRight Click §7to adjust price");
            lore.add("§e§lShift-Left §7to view seller");
            lore.add("§e§lShift-Right §7to force expire");
            
            meta.setLore(lore);
            displayItem.setItemMeta(meta);
            
            setItem(slot, displayItem, e -> {
                // The shift checks come first, because a shift-left click also reports isLeftClick
                // and would otherwise reach the delete branch.
                if (e.isShiftClick() && e.isLeftClick()) {
                    // View seller profile
                    navigateTo(new AdminPlayerManageGUI(plugin, player, 
                        org.bukkit.Bukkit.getOfflinePlayer(listing.getSellerId())));
                } else if (e.isShiftClick() && e.isRightClick()) {
                    // Force expire
                    if (plugin.getAdminManager().forceExpireListing(listing.getIdAsUUID(), player)) {
                        plugin.getLanguageManager().send(player, "ext.admin2.listing-expired-success");
                        playSuccessSound();
                        // Reloading before refresh makes the redrawn page drop the removed
                        // listing; on a results screen the search runs again, because query is
                        // set.
                        loadListings();
                        refresh();
                    } else {
                        plugin.getLanguageManager().send(player, "ext.admin2.listing-expire-failed");
                        playErrorSound();
                    }
                } else if (e.isLeftClick()) {
                    // Delete listing
                    if (plugin.getAdminManager().deleteMarketListing(listing.getIdAsUUID(), player)) {
                        plugin.getLanguageManager().send(player, "ext.admin2.listing-deleted-success");
                        playSuccessSound();
                        loadListings();
                        refresh();
                    } else {
                        plugin.getLanguageManager().send(player, "ext.admin2.listing-delete-failed");
                        playErrorSound();
                    }
                } else if (e.isRightClick()) {
                    // Adjust price
                    player.closeInventory();
                    plugin.getLanguageManager().send(player, "ext.admin2.listing-price-prompt");
                    // Input that is not a number is caught below, and prices of zero or less are
                    // refused before the admin manager is called.
                    MarketPlacePlus.getInstance().getChatInputManager().waitForInput(player, input -> {
                        try {
                            double newPrice = Double.parseDouble(input);
                            if (newPrice <= 0) {
                                plugin.getLanguageManager().send(player, "ext.admin2.price-greater-zero");
                                new AdminListingsGUI(plugin, player, page).open();
                                return;
                            }
                            if (plugin.getAdminManager().adjustListingPrice(listing.getIdAsUUID(), newPrice, player)) {
                                plugin.getLanguageManager().send(player, "ext.admin2.price-adjusted");
                            } else {
                                plugin.getLanguageManager().send(player, "ext.admin2.price-adjust-failed");
                            }
                        } catch (NumberFormatException ex) {
                            plugin.getLanguageManager().send(player, "ext.admin2.invalid-price-format");
                        }
                        // Reached after success, failure or a bad format; the new screen has no
                        // query, so it shows all listings at the same page number.
                        new AdminListingsGUI(plugin, player, page).open();
                    });
                }
            });
            
            slot++;
        }
        
        // Navigation
        int maxPages = (allListings.size() - 1) / ITEMS_PER_PAGE;
        // The shared navigation takes zero-based pages, hence page - 1; its callbacks open new
        // screens one page away.
        addNavigationButtons(page - 1, maxPages, 
            () -> navigateTo(new AdminListingsGUI(plugin, player, page - 1)),
            () -> navigateTo(new AdminListingsGUI(plugin, player, page + 1))
        );
    }
    
    /**
     * The declaration order is the order the sort button cycles through.
     */
    private enum SortType {
        NEWEST, OLDEST, PRICE_HIGH, PRICE_LOW, SELLER
    }
}
