/*
 * Shows a six-row, paged chest view of marketplace shops, with each shop drawn as its owner's
 * player head and lore listing its stats. setupGUI rebuilds the view in a fixed order. It draws
 * the border, then loadShops fetches either all active shops or the search matches and sorts them
 * by sortType. displayShops then fills the 28 inner slots for currentPage, and setupControls lays
 * out the bottom row. searchQuery, sortType and currentPage hold the view's state: the sort,
 * clear-search and page buttons change them and then call refresh, while a chat search opens a new
 * browser that carries over the query and sort order.
 */
package MPP.marketPlacePlus.gui;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.lang.LanguageManager;
import MPP.marketPlacePlus.models.PlayerShop;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * GUI for browsing all shops in the marketplace
 * Features pagination, search, and sorting options
 */
public class ShopBrowserGUI extends BaseGUI {
    private final MarketPlacePlus plugin;
    /**
     * Replaced on every loadShops call and sorted in place. displayShops, the page count and the
     * total on the info book all read from it.
     */
    private List<PlayerShop> shops;
    /**
     * Zero-based page index: page n shows list entries n*28 through n*28+27.
     */
    private int currentPage = 0;
    private String searchQuery = "";
    private SortType sortType = SortType.NEWEST;

    // Layout constants
    private static final int SHOPS_PER_PAGE = 28; // 4 rows of shops
    /**
     * Zero-padded month/day/year, used once, for the created line in each shop's lore.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    /**
     * Declaration order is the order cycleSortType steps through: NEWEST, OLDEST, POPULAR, NAME,
     * then back to NEWEST. displayName is the text shown on the sort button.
     */
    private enum SortType {
        NEWEST("Newest First"),
        OLDEST("Oldest First"),
        POPULAR("Most Popular"),
        NAME("Alphabetical");

        private final String displayName;

        SortType(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * The title is read through the static plugin instance because super must run before the
     * plugin field can be assigned.
     */
    public ShopBrowserGUI(Player player, MarketPlacePlus plugin) {
        super(player, LanguageManager.color(
                MarketPlacePlus.getInstance().getLanguageManager().get(player, "gui.shop-browser.title")), 6);
        this.plugin = plugin;
    }

    /**
     * The query is set before open, so the first loadShops already filters by it.
     */
    public void setSearchAndOpen(String search) {
        this.searchQuery = search;
        open();
    }

    @Override
    public void setupGUI() {
        fillBorder(org.bukkit.Material.BROWN_STAINED_GLASS_PANE);
        loadShops();
        displayShops();
        setupControls();
    }

    /**
     * An empty query lists all active shops, and any other text goes to the manager's search.
     * Either way the list is then ordered by sortType.
     */
    private void loadShops() {
        // Load shops based on search query
        if (searchQuery.isEmpty()) {
            shops = plugin.getShopManager().getAllActiveShops();
        } else {
            shops = plugin.getShopManager().searchShops(searchQuery);
        }

        // Sort shops
        sortShops();
    }


    private void sortShops() {
        switch (sortType) {
            case NEWEST:
                // The reversed comparison puts the latest creation time first.
                shops.sort((a, b) -> b.getCreatedTime().compareTo(a.getCreatedTime()));
                break;
            case OLDEST:
                shops.sort((a, b) -> a.getCreatedTime().compareTo(b.getCreatedTime()));
                break;
            case POPULAR:
                // The arguments are swapped so that higher visit counts come first.
                shops.sort((a, b) -> Integer.compare(b.getVisitCount(), a.getVisitCount()));
                break;
            case NAME:
                // String.compareTo is case-sensitive, so names that start with a capital letter
                // sort before names that start with a lowercase one.
                shops.sort((a, b) -> a.getShopName().compareTo(b.getShopName()));
                break;
        }
    }

    private void displayShops() {
        // Clear shop display area
        for (int i = 10; i <= 43; i++) {
            // Slots 10 to 43 span rows 1 to 4. Emptying the inner columns first removes heads left
            // over from a previous page or a longer list.
            if (i % 9 != 0 && i % 9 != 8) { // Skip border columns
                inventory.setItem(i, null);
            }
        }

        // Display shops for current page
        int startIndex = currentPage * SHOPS_PER_PAGE;
        // Clamped to the list size, so the last page may hold fewer than 28 heads. For example, 30
        // shops on the second page give start 28 and end 30, which is two heads.
        int endIndex = Math.min(startIndex + SHOPS_PER_PAGE, shops.size());

        // slot walks the seven inner columns of each row: 10 to 16, then it skips 17 and 18 to
        // reach 19, and after 28 heads it ends at 43.
        int slot = 10;
        for (int i = startIndex; i < endIndex; i++) {
            // Skip border columns
            while (slot % 9 == 0 || slot % 9 == 8) {
                slot++;
            }
            if (slot > 43) break;

            PlayerShop shop = shops.get(i);
            ItemStack shopItem = createShopItem(shop);

            // The lambda captures this iteration's shop, so each head opens its own shop. The
            // visit is counted before navigating, and that count feeds the POPULAR order the next
            // time the list loads.
            setItem(slot, shopItem, e -> {
                playClickSound();
                // Record visit
                plugin.getShopManager().incrementVisitCount(shop.getId());
                // Open shop view
                navigateTo(new PlayerShopGUI(player, plugin, shop));
            });

            slot++;
        }
    }

    /**
     * Builds a head named after the shop, with lore in this order: owner, optional description in
     * 30-character chunks, item count, creation date, visits, rating or a no-rating line,
     * earnings, and the click hint. If the item has no meta, a plain head is returned.
     */
    private ItemStack createShopItem(PlayerShop shop) {
        ItemStack skull = new ItemStack(org.bukkit.Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) skull.getItemMeta();

        if (meta != null) {
            // Set skull owner
            OfflinePlayer owner = plugin.getServer().getOfflinePlayer(shop.getOwnerName());
            meta.setOwningPlayer(owner);

            meta.setDisplayName("§e" + shop.getShopName());

            List<String> lore = new ArrayList<>();
            lore.add(plugin.getLanguageManager().get(player, "gui.shop-browser.owner", "name", shop.getOwnerName()));
            lore.add("");

            // Add description if available
            if (!shop.getDescription().isEmpty()) {
                lore.add("§7Description:");
                // Split description into 30-character lines
                String[] descLines = shop.getDescription().split("(?<=\\G.{30})");
                for (String line : descLines) {
                    lore.add("§f" + line.trim());
                }
                lore.add("");
            }

            // Shop stats
            lore.add(plugin.getLanguageManager().get(player, "gui.shop-browser.items", "count", shop.getItems().size()));
            lore.add(plugin.getLanguageManager().get(player, "gui.shop-browser.created", "date", shop.getCreatedTime().format(DATE_FORMAT)));
            lore.add(plugin.getLanguageManager().get(player, "gui.shop-browser.visits", "count", shop.getVisitCount()));

            // Rating if available
            if (shop.getTotalRatings() > 0) {
                double rating = shop.getAverageRating();
                String stars = getStarDisplay(rating);
                lore.add(plugin.getLanguageManager().get(player, "gui.shop-browser.rating", "stars", stars, "rating", String.format("%.1f", rating)));
                lore.add(plugin.getLanguageManager().get(player, "gui.shop-browser.reviews", "count", shop.getTotalRatings()));
            } else {
                lore.add(plugin.getLanguageManager().get(player, "gui.shop-browser.no-rating"));
            }

            lore.add(plugin.getLanguageManager().get(player, "gui.shop-browser.sales", "amount", plugin.getEconomyManager().formatMoney(shop.getTotalEarnings())));

            lore.add("");
            lore.add(plugin.getLanguageManager().get(player, "gui.shop-browser.click-visit"));

            meta.setLore(lore);
            skull.setItemMeta(meta);
        }

        return skull;
    }

    /**
     * Bottom row layout: 45 search, 46 sort, 47 clear search (only while a query is set), 48
     * previous page (only after the first page), 49 page info, 50 next page (only before the last
     * page), 52 own shops, 53 close.
     */
    private void setupControls() {
        // Search button
        String searchValue = searchQuery.isEmpty() ?
            plugin.getLanguageManager().get(player, "gui.shop-browser.search-none") :
            "§e" + searchQuery;
        ItemStack searchItem = createItem(
            org.bukkit.Material.COMPASS,
            plugin.getLanguageManager().get(player, "gui.shop-browser.search-name"),
            plugin.getLanguageManager().get(player, "gui.shop-browser.search-current", "value", searchValue),
            "",
            plugin.getLanguageManager().get(player, "gui.shop-browser.search-click")
        );

        setItem(45, searchItem, e -> {
            playClickSound();
            // The inventory is closed so the player can type in chat. The reply arrives later
            // through the chat input manager's callback.
            player.closeInventory();
            plugin.getLanguageManager().send(player, "ext.search.chat-prompt");

            plugin.getChatInputManager().waitForInput(player, input -> {
                searchQuery = input;
                currentPage = 0;
                // Reopen GUI with search results
                ShopBrowserGUI results = new ShopBrowserGUI(player, plugin);
                results.searchQuery = searchQuery;
                results.sortType = sortType;
                results.open();
            });
        });

        // Sort button
        ItemStack sortItem = createItem(
            org.bukkit.Material.HOPPER,
            plugin.getLanguageManager().get(player, "gui.shop-browser.sort-name", "value", sortType.displayName),
            plugin.getLanguageManager().get(player, "gui.shop-browser.sort-click")
        );

        setItem(46, sortItem, e -> {
            playClickSound();
            // Only sortType changes here. currentPage is left as it is, and loadShops reorders the
            // list by the new sortType.
            cycleSortType();
            refresh();
        });

        // Clear search button
        if (!searchQuery.isEmpty()) {
            ItemStack clearSearch = createItem(
                org.bukkit.Material.BARRIER,
                plugin.getLanguageManager().get(player, "gui.shop-browser.clear-name"),
                plugin.getLanguageManager().get(player, "gui.shop-browser.clear-desc")
            );

            setItem(47, clearSearch, e -> {
                playClickSound();
                // Clearing the query and resetting to the first page means the next loadShops
                // lists all active shops from the start.
                searchQuery = "";
                currentPage = 0;
                refresh();
            });
        }

        // Page navigation
        if (currentPage > 0) {
            // The lore's page number is currentPage itself, which equals the one-based number of
            // the page before. For example, on index 2 (shown as page 3) it reads 2.
            ItemStack prevPage = createItem(
                org.bukkit.Material.ARROW,
                plugin.getLanguageManager().get(player, "general.previous"),
                plugin.getLanguageManager().get(player, "general.click-to-go-page", "page", currentPage)
            );

            setItem(48, prevPage, e -> {
                playClickSound();
                currentPage--;
                refresh();
            });
        }

        // Current page info
        ItemStack info = createItem(
            org.bukkit.Material.BOOK,
            plugin.getLanguageManager().get(player, "gui.shop-browser.title"),
            plugin.getLanguageManager().get(player, "gui.shop-browser.info-total", "count", shops.size()),
            "§7Page: §f" + (currentPage + 1) + "/" + Math.max(1, (shops.size() + SHOPS_PER_PAGE - 1) / SHOPS_PER_PAGE)
        );
        // The null handler gives the info book no click action. Its page total uses ceiling
        // division with a floor of 1, so an empty list shows 1/1.
        setItem(49, info, null);

        // Next page
        int totalPages = (shops.size() + SHOPS_PER_PAGE - 1) / SHOPS_PER_PAGE;
        // Ceiling division: 57 shops give (57+27)/28 = 3 pages. With no shops, totalPages is 0 and
        // no next button appears. The label uses currentPage+2, which is the one-based number of
        // the next page.
        if (currentPage < totalPages - 1) {
            ItemStack nextPage = createItem(
                org.bukkit.Material.ARROW,
                plugin.getLanguageManager().get(player, "general.next"),
                plugin.getLanguageManager().get(player, "general.click-to-go-page", "page", currentPage + 2)
            );

            setItem(50, nextPage, e -> {
                playClickSound();
                currentPage++;
                refresh();
            });
        }

        // My shops button
        ItemStack myShops = createItem(
            org.bukkit.Material.CHEST,
            plugin.getLanguageManager().get(player, "gui.shop-browser.my-shops-name"),
            plugin.getLanguageManager().get(player, "gui.shop-browser.my-shops-desc")
        );

        setItem(52, myShops, e -> {
            playClickSound();
            navigateTo(new MyShopsGUI(player, plugin));
        });

        // Close button
        ItemStack close = createItem(
            org.bukkit.Material.BARRIER,
            plugin.getLanguageManager().get(player, "general.close")
        );
        setItem(53, close, e -> {
            playClickSound();
            safeClose();
        });
    }

    /**
     * Moves to the next constant in declaration order and wraps with the modulo: NAME (ordinal 3)
     * becomes (3+1)%4 = 0, which is NEWEST.
     */
    private void cycleSortType() {
        SortType[] types = SortType.values();
        int current = sortType.ordinal();
        sortType = types[(current + 1) % types.length];
    }

    /**
     * For ratings from 0 to 5 the result is five symbols: a gold ★ per whole point, one gold ☆
     * when the fraction is at least 0.5 and there is room, then grey ☆ to fill. For example, 3.7
     * gives three ★, one gold ☆ and one grey ☆, and 5.0 gives five ★.
     */
    private String getStarDisplay(double rating) {
        StringBuilder stars = new StringBuilder();
        int fullStars = (int) rating;
        boolean hasHalfStar = rating - fullStars >= 0.5;

        for (int i = 0; i < fullStars; i++) {
            stars.append("§6★");
        }

        if (hasHalfStar && fullStars < 5) {
            stars.append("§6☆");
            // Bumping fullStars makes the grey loop start one place later, so the half mark takes
            // up a position.
            fullStars++;
        }

        for (int i = fullStars; i < 5; i++) {
            stars.append("§7☆");
        }

        return stars.toString();
    }
}
