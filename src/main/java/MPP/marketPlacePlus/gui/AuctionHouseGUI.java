/*
 * Shows the market listings as a six-row chest menu, with a filtered, sorted page of up to 28
 * listings in the inner slots and control buttons around them. Each build runs in a fixed order:
 * setupGUI reloads listings from the auction manager, applyFilters derives filteredItems, then the
 * control buttons, the item slots and the pagination are drawn. The control buttons and the item
 * slots both read filteredItems, so they must come after applyFilters. The search text, category,
 * sort order and page are kept as fields across rebuilds. Clicks on a listing open the bid,
 * purchase, cancel or report screens.
 */
package MPP.marketPlacePlus.gui;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.lang.LanguageManager;
import MPP.marketPlacePlus.managers.AuctionManager;
import MPP.marketPlacePlus.models.MarketItem;
import MPP.marketPlacePlus.utils.ItemUtils;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class AuctionHouseGUI extends BaseGUI {

    private final MarketPlacePlus plugin;
    private final AuctionManager auctionManager;
    /**
     * Raw active listings as returned by the auction manager; filteredItems is derived from it and
     * stays null until applyFilters first runs, so getMaxPages and the button code cannot be used
     * before then.
     */
    private List<MarketItem> items;
    private List<MarketItem> filteredItems;
    private int currentPage;
    /**
     * An empty string means no search is applied; together with the "ALL" category below it also
     * decides whether the clear-filters button is shown.
     */
    private String searchQuery = "";
    private SortType sortType = SortType.NEWEST;
    private String categoryFilter = "ALL";

    private enum SortType {
        NEWEST, OLDEST, PRICE_LOW, PRICE_HIGH, NAME
    }

    /**
     * Matches the 4 inner rows by 7 inner columns that displayItems fills, slots 10-16, 19-25,
     * 28-34 and 37-43.
     */
    private static final int ITEMS_PER_PAGE = 28;

    public AuctionHouseGUI(Player player, MarketPlacePlus plugin) {
        // The title is looked up through the static plugin instance rather than the plugin
        // argument; the 6 passed to the base class is the row count, giving 54 slots.
        super(player, LanguageManager.color(MarketPlacePlus.getInstance().getLanguageManager().get(player, "gui.auction-house.title")), 6);
        this.plugin = plugin;
        this.auctionManager = plugin.getAuctionManager();
        this.currentPage = 0;
    }

    /**
     * Unlike setSearchQuery, this leaves currentPage unchanged before opening.
     */
    public void setSearchAndOpen(String search) {
        this.searchQuery = search;
        open();
    }

    @Override
    public void setupGUI() {
        // Border
        fillBorder(Material.YELLOW_STAINED_GLASS_PANE);

        // Load items
        items = auctionManager.getActiveListings();
        // Must run before addControlButtons and displayItems, which both read filteredItems and
        // getMaxPages.
        applyFilters();

        // Control buttons (Row 0)
        addControlButtons();

        // Display items
        displayItems();

        // Pagination
        addNavigationButtons(currentPage, getMaxPages(), this::previousPage, this::nextPage);
    }

    /**
     * Add control buttons
     */
    private void addControlButtons() {
        // Search button
        ItemStack searchButton = createItem(Material.COMPASS,
                plugin.getLanguageManager().get(player, "gui.auction-house.search-name"),
                plugin.getLanguageManager().get(player, "gui.auction-house.search-current", "value", searchQuery.isEmpty() ? plugin.getLanguageManager().get(player, "gui.auction-house.search-none") : searchQuery),
                plugin.getLanguageManager().get(player, "gui.auction-house.search-click")
        );
        // The search screen gets setSearchQuery as its callback, so submitting a query resets to
        // the first page and reopens this menu.
        setItem(0, searchButton, e -> {
            playClickSound();
            // Open search GUI
            new SearchGUI(player, plugin, this::setSearchQuery).open();
        });

        // Sort button
        ItemStack sortButton = createItem(Material.HOPPER,
                plugin.getLanguageManager().get(player, "gui.auction-house.sort-name"),
                plugin.getLanguageManager().get(player, "gui.auction-house.sort-current", "value", sortType.name()),
                plugin.getLanguageManager().get(player, "gui.auction-house.sort-click")
        );
        // Advances the sort order; the new order only takes effect when applyFilters next sorts
        // the list. The current page is not reset here.
        setItem(1, sortButton, e -> {
            playClickSound();
            cycleSortType();
            refresh();
        });

        // Category filter
        ItemStack categoryButton = createItem(Material.CHEST,
                plugin.getLanguageManager().get(player, "gui.auction-house.filter-name"),
                plugin.getLanguageManager().get(player, "gui.auction-house.filter-current", "value", categoryFilter),
                plugin.getLanguageManager().get(player, "gui.auction-house.filter-click")
        );
        setItem(2, categoryButton, e -> {
            playClickSound();
            // The category screen reports its choice back through setCategoryFilter, which resets
            // the page and reopens this menu.
            navigateTo(new CategoryFilterGUI(player, plugin, this::setCategoryFilter));
        });

        // Clear filters (jika ada filter aktif)
        if (!searchQuery.isEmpty() || !categoryFilter.equals("ALL")) {
            // Only built when a search or category is active, so slot 3 stays empty otherwise.
            ItemStack clearFilters = createItem(Material.BARRIER,
                    plugin.getLanguageManager().get(player, "gui.auction-house.clear-name"),
                    plugin.getLanguageManager().get(player, "gui.auction-house.clear-desc")
            );
            // Clearing both filters also goes back to page 0, since the unfiltered list changes
            // what each page holds.
            setItem(3, clearFilters, e -> {
                playClickSound();
                searchQuery = "";
                categoryFilter = "ALL";
                currentPage = 0;
                refresh();
            });
        }

        // My listings button
        ItemStack myListingsButton = createItem(Material.EMERALD,
                plugin.getLanguageManager().get(player, "gui.auction-house.my-listings-name"),
                plugin.getLanguageManager().get(player, "gui.auction-house.my-listings-desc")
        );
        setItem(7, myListingsButton, e -> {
            playClickSound();
            navigateTo(new MyListingsGUI(player, plugin));
        });

        // Sell button
        ItemStack sellButton = createItem(Material.GOLD_INGOT,
                plugin.getLanguageManager().get(player, "gui.auction-house.sell-name"),
                plugin.getLanguageManager().get(player, "gui.auction-house.sell-desc")
        );
        setItem(8, sellButton, e -> {
            playClickSound();
            navigateTo(new SellItemGUI(player, plugin));
        });

        // Refresh button
        ItemStack refreshButton = createItem(Material.CLOCK,
                plugin.getLanguageManager().get(player, "general.refresh"),
                plugin.getLanguageManager().get(player, "gui.auction-house.refresh-desc")
        );
        setItem(4, refreshButton, e -> {
            playClickSound();
            // Reloads the listing list from the auction manager before redrawing.
            items = auctionManager.getActiveListings();
            refresh();
        });

        // Previous page
        if (currentPage > 0) {
            // Page numbers shown to the player are one-based: on internal page 0 this button is
            // not drawn, and on page 2 it offers page "2".
            ItemStack prevButton = createItem(Material.ARROW,
                    plugin.getLanguageManager().get(player, "general.previous"),
                    plugin.getLanguageManager().get(player, "general.click-to-go-page", "page", String.valueOf(currentPage)),
                    plugin.getLanguageManager().get(player, "gui.auction-house.page-current", "value", (currentPage + 1) + "/" + (getMaxPages() + 1))
            );
            setItem(48, prevButton, e -> {
                playClickSound();
                previousPage();
            });
        }

        // Next page
        if (currentPage < getMaxPages()) {
            ItemStack nextButton = createItem(Material.ARROW,
                    plugin.getLanguageManager().get(player, "general.next"),
                    plugin.getLanguageManager().get(player, "general.click-to-go-page", "page", String.valueOf(currentPage + 2)),
                    plugin.getLanguageManager().get(player, "gui.auction-house.page-current", "value", (currentPage + 1) + "/" + (getMaxPages() + 1))
            );
            setItem(50, nextButton, e -> {
                playClickSound();
                nextPage();
            });
        }

        // Page info
        ItemStack pageInfo = createItem(Material.PAPER,
                plugin.getLanguageManager().get(player, "gui.auction-house.page-info"),
                plugin.getLanguageManager().get(player, "gui.auction-house.page-current", "value", (currentPage + 1) + "/" + (getMaxPages() + 1)),
                plugin.getLanguageManager().get(player, "gui.auction-house.page-items", "value", filteredItems.size() + " total"),
                plugin.getLanguageManager().get(player, "gui.auction-house.page-showing", "value", ((currentPage * ITEMS_PER_PAGE) + 1) + "-" + Math.min((currentPage + 1) * ITEMS_PER_PAGE, filteredItems.size()))
        );
        // A null handler makes this a display-only slot.
        setItem(49, pageInfo, null);
    }

    /**
     * Display items untuk current page
     */
    private void displayItems() {
        // For 57 listings on page 2, startIndex is 56 and endIndex is min(84, 57) = 57, so only
        // the first inner slot gets a listing.
        int startIndex = currentPage * ITEMS_PER_PAGE;
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, filteredItems.size());

        int displayIndex = 0;
        // Rows 1-4 and columns 1-7 skip the border; row 1, column 1 gives slot 10 and row 4,
        // column 7 gives slot 43.
        for (int row = 1; row < 5; row++) {
            for (int col = 1; col < 8; col++) {
                int slot = row * 9 + col;

                // Clear
                inventory.setItem(slot, null);
                // Every inner slot and its handler is cleared first so items and clicks from a
                // previous page or filter do not linger in slots the new page leaves empty.
                clickHandlers.remove(slot);

                int itemIndex = startIndex + displayIndex;
                if (itemIndex < endIndex) {
                    MarketItem marketItem = filteredItems.get(itemIndex);

                    // A listing without an item still uses up its position, leaving its slot empty
                    // so later listings keep their places.
                    if (marketItem.getItemStack() == null) {
                        displayIndex++;
                        continue;
                    }

                    // Create display item
                    ItemStack displayItem = marketItem.getItemStack().clone();
                    // Meta is taken from a clone so the added lore is not written onto the
                    // listing's own ItemStack.
                    ItemMeta meta = displayItem.getItemMeta();

                    if (meta == null) {
                        displayIndex++;
                        continue;
                    }

                    // Existing lore is copied into a new list so the market lines are appended
                    // after it.
                    List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                    lore.add("");
                    // The separator uses the legacy § color code directly rather than a language
                    // key.
                    lore.add("§7─────────────────");

                    if (marketItem.isAuction()) {
                        // Auction item
                        lore.add(plugin.getLanguageManager().get(player, "gui.auction-house.auction-tag"));
                        lore.add(plugin.getLanguageManager().get(player, "gui.auction-house.seller", "name", marketItem.getSellerName()));
                        lore.add(plugin.getLanguageManager().get(player, "gui.auction-house.current-bid", "amount", plugin.getEconomyManager().formatMoney(marketItem.getCurrentBid())));
                        // The "None" fallback is a literal and is not translated.
                        lore.add(plugin.getLanguageManager().get(player, "gui.auction-house.bidder", "name", marketItem.getHighestBidderName() != null ? marketItem.getHighestBidderName() : "None"));
                        lore.add(plugin.getLanguageManager().get(player, "gui.auction-house.bids-count", "count", String.valueOf(marketItem.getTotalBids())));

                        // Time left
                        Duration timeLeft = Duration.between(LocalDateTime.now(), marketItem.getExpiryTime());
                        // A negative duration means the expiry time has already passed while the
                        // listing is still shown, so the ending-soon text replaces a countdown.
                        if (timeLeft.isNegative()) {
                            lore.add(plugin.getLanguageManager().get(player, "gui.auction-house.ending-soon"));
                        } else {
                            // Hours are total, not modulo a day: 1 day 2 hours 30 minutes gives
                            // toHours 26 and toMinutes 1590, whose remainder 30 produces "26h
                            // 30m".
                            long hours = timeLeft.toHours();
                            long minutes = timeLeft.toMinutes() % 60;
                            lore.add(plugin.getLanguageManager().get(player, "gui.auction-house.time-left", "time", hours + "h " + minutes + "m"));
                        }

                        lore.add("");
                        // The seller sees an ownership note in place of the bid and report hints.
                        if (player.getUniqueId().equals(marketItem.getSellerId())) {
                            lore.add(plugin.getLanguageManager().get(player, "gui.auction-house.your-auction"));
                        } else {
                            lore.add(plugin.getLanguageManager().get(player, "gui.auction-house.left-click-bid"));
                            lore.add(plugin.getLanguageManager().get(player, "gui.auction-house.middle-click-report"));
                        }
                    } else {
                        // Fixed price item
                        lore.add(plugin.getLanguageManager().get(player, "gui.auction-house.seller", "name", marketItem.getSellerName()));
                        lore.add(plugin.getLanguageManager().get(player, "gui.auction-house.price", "amount", plugin.getEconomyManager().formatMoney(marketItem.getPrice())));

                        // Last price
                        double lastPrice = plugin.getPriceManager().getLastPrice(
                                MPP.marketPlacePlus.utils.ItemUtils.getItemKey(displayItem));
                        // A last price of zero or less is treated as none recorded and is not
                        // shown. The key above is computed from the clone before the new lore is
                        // set on it in the lines below.
                        if (lastPrice > 0) {
                            lore.add(plugin.getLanguageManager().get(player, "gui.auction-house.last-price", "amount", plugin.getEconomyManager().formatMoney(lastPrice)));
                        }

                        lore.add("");
                        if (player.getUniqueId().equals(marketItem.getSellerId())) {
                            lore.add(plugin.getLanguageManager().get(player, "gui.auction-house.left-click-view"));
                            lore.add(plugin.getLanguageManager().get(player, "gui.auction-house.right-click-cancel"));
                        } else {
                            lore.add(plugin.getLanguageManager().get(player, "gui.auction-house.left-click-buy"));
                            lore.add(plugin.getLanguageManager().get(player, "gui.auction-house.middle-click-report"));
                        }
                    }

                    // The edited meta must be set back on the clone, or the display item keeps its
                    // original lore.
                    meta.setLore(lore);
                    displayItem.setItemMeta(meta);

                    // The handler captures this slot's listing. Left click always goes to
                    // handlePurchase, which rejects the seller. Right click cancels only for the
                    // seller and middle click reports only for others; any other click type does
                    // nothing.
                    setItem(slot, displayItem, e -> {
                        if (e.getClick() == ClickType.LEFT) {
                            handlePurchase(marketItem);
                        } else if (e.getClick() == ClickType.RIGHT) {
                            if (player.getUniqueId().equals(marketItem.getSellerId())) {
                                handleCancel(marketItem);
                            }
                        } else if (e.getClick() == ClickType.MIDDLE) {
                            if (!player.getUniqueId().equals(marketItem.getSellerId())) {
                                handleReport(marketItem);
                            }
                        }
                    });
                }

                displayIndex++;
            }
        }
    }

    /**
     * Handle purchase
     */
    private void handlePurchase(MarketItem item) {
        // Sellers get an error sound and message instead of buying or bidding on their own
        // listing.
        if (player.getUniqueId().equals(item.getSellerId())) {
            playErrorSound();
            plugin.getLanguageManager().send(player, "auction.cannot-buy-bid-own");
            return;
        }

        playClickSound();

        // Auctions go to the bid screen; fixed-price listings go to a purchase confirmation
        // screen.
        if (item.isAuction()) {
            // Open bid GUI
            navigateTo(new AuctionBidGUI(player, plugin, item));
        } else {
            // Confirm purchase
            navigateTo(new ConfirmPurchaseGUI(player, plugin, item));
        }
    }

    /**
     * Handle cancel
     */
    private void handleCancel(MarketItem item) {
        // Cancelling goes through a confirmation screen rather than acting at once.
        playClickSound();
        navigateTo(new ConfirmCancelGUI(player, plugin, item));
    }

    private void handleReport(MarketItem item) {
        playClickSound();
        navigateTo(new ReportItemGUI(player, plugin, item));
    }

    /**
     * Apply filters to items
     */
    private void applyFilters() {
        // Drops sold and expired listings, keeps an exact category match unless the filter is
        // "ALL", applies the search only when it is non-empty, then sorts with compareItems into a
        // new list.
        filteredItems = items.stream()
                .filter(item -> !item.isSold() && !item.isExpired())
                .filter(item -> categoryFilter.equals("ALL") || item.getCategory().equals(categoryFilter))
                .filter(item -> searchQuery.isEmpty() || matchesSearch(item))
                .sorted(this::compareItems)
                .collect(Collectors.toList());
    }

    /**
     * Check if item matches search
     */
    private boolean matchesSearch(MarketItem item) {
        // Both sides are lowercased, so the match is a case-insensitive substring: "dia" matches
        // "Diamond Sword".
        String itemName = MPP.marketPlacePlus.utils.ItemUtils.getItemName(item.getItemStack()).toLowerCase();
        return itemName.contains(searchQuery.toLowerCase());
    }

    /**
     * Compare items for sorting
     */
    private int compareItems(MarketItem a, MarketItem b) {
        // Both price orders compare getPrice, including for auction listings, rather than the
        // current bid. NAME uses String.compareTo, which orders by character value, so it is
        // case-sensitive.
        switch (sortType) {
            case NEWEST:
                // Arguments are swapped relative to OLDEST, giving the most recently listed first.
                return b.getListedTime().compareTo(a.getListedTime());
            case OLDEST:
                return a.getListedTime().compareTo(b.getListedTime());
            case PRICE_LOW:
                return Double.compare(a.getPrice(), b.getPrice());
            case PRICE_HIGH:
                return Double.compare(b.getPrice(), a.getPrice());
            case NAME:
                return MPP.marketPlacePlus.utils.ItemUtils.getItemName(a.getItemStack())
                        .compareTo(MPP.marketPlacePlus.utils.ItemUtils.getItemName(b.getItemStack()));
            default:
                return 0;
        }
    }

    /**
     * Cycle sort type
     */
    private void cycleSortType() {
        SortType[] types = SortType.values();
        int currentIndex = sortType.ordinal();
        // The modulo wraps the cycle, so NAME goes back to NEWEST.
        sortType = types[(currentIndex + 1) % types.length];
    }

    /**
     * Set search query
     */
    private void setSearchQuery(String query) {
        this.searchQuery = query;
        // The page is reset because the new result list may have fewer pages than the current
        // index.
        this.currentPage = 0;
        open();
    }

    /**
     * Set category filter
     */
    private void setCategoryFilter(String category) {
        this.categoryFilter = category;
        this.currentPage = 0;
        open();
    }

    /**
     * Previous page
     */
    private void previousPage() {
        // The guard keeps the page from going below 0 even if this is called on the first page.
        if (currentPage > 0) {
            currentPage--;
            refresh();
        }
    }

    /**
     * Next page
     */
    private void nextPage() {
        // The guard stops at the last page index from getMaxPages, so extra clicks do not move
        // past the end.
        if (currentPage < getMaxPages()) {
            currentPage++;
            refresh();
        }
    }

    /**
     * Get max pages
     */
    private int getMaxPages() {
        // Gives the zero-based index of the last page: 28 listings give 27/28 = 0, 29 give 1, and
        // an empty list gives -1/28 = 0 under Java's truncating division, with max keeping the
        // result at least 0.
        return Math.max(0, (filteredItems.size() - 1) / ITEMS_PER_PAGE);
    }
}
