/*
 * Builds a six-row admin inventory that lists players who have joined before and have a known
 * name, 28 per page, as heads showing ban status and market statistics. The constructor loads and
 * sorts the list, and setupGUI then lays out the fixed buttons, the current page's heads and the
 * page arrows from that list. Search and the banned-only filter each build a fresh page-1 instance
 * and overwrite its allPlayers before showing it, so they narrow whatever list the current screen
 * holds. Left-clicking a head opens the per-player management screen. Right-clicking closes the
 * inventory and prints quick-action lines to chat instead.
 */
package MPP.marketPlacePlus.gui.admin;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.gui.BaseGUI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class AdminPlayersGUI extends BaseGUI {

    private final MarketPlacePlus plugin;
    private final int page;
    /**
     * Not final because the search and banned-only handlers replace it on a newly built instance
     * after its constructor has already filled it.
     */
    private List<OfflinePlayer> allPlayers;
    /**
     * Matches the 28 entries in the slots array in setupGUI, so one page exactly fills the inner
     * grid.
     */
    private static final int ITEMS_PER_PAGE = 28;

    public AdminPlayersGUI(MarketPlacePlus plugin, Player player, int page) {
        super(player, "§c§lManage Players - Page " + page, 6);
        this.plugin = plugin;
        this.page = page;
        loadPlayers();
    }

    /**
     * The comparator asks the admin and auction managers again on every comparison, so the sort
     * cost grows with the number of comparisons, not just the number of players. Stream.sorted is
     * stable here, so players tied on both keys keep Bukkit's array order.
     */
    private void loadPlayers() {
        // Get all players who have played before
        allPlayers = Arrays.stream(Bukkit.getOfflinePlayers())
                .filter(p -> p.hasPlayedBefore() && p.getName() != null)
                .sorted((a, b) -> {
                    // Sort banned players first, then by listing count
                    boolean aBanned = plugin.getAdminManager().isPlayerBanned(a.getUniqueId());
                    boolean bBanned = plugin.getAdminManager().isPlayerBanned(b.getUniqueId());
                    if (aBanned && !bBanned) return -1;
                    if (!aBanned && bBanned) return 1;

                    int aListings = plugin.getAuctionManager().getPlayerActiveListings(a.getUniqueId()).size();
                    int bListings = plugin.getAuctionManager().getPlayerActiveListings(b.getUniqueId()).size();
                    // Arguments are reversed to sort in descending order: with a at 2 listings and
                    // b at 5, compare(5, 2) is positive, so a is placed after b.
                    return Integer.compare(bListings, aListings);
                })
                .collect(Collectors.toList());
    }

    @Override
    public void setupGUI() {
        fillBorder(Material.RED_STAINED_GLASS_PANE);

        // Back button
        ItemStack backButton = createItem(Material.BARRIER,
                "§cBack to Admin Panel",
                "§7Click to return"
        );
        setItem(45, backButton, e -> navigateTo(new AdminPanelGUI(plugin, player)));

        // Search button
        ItemStack searchButton = createItem(Material.COMPASS,
                "§eSearch Players",
                "§7Search by name",
                "",
                "§eClick to search"
        );
        setItem(49, searchButton, e -> {
            player.closeInventory();
            plugin.getLanguageManager().send(player, "ext.admin2.player-search-prompt");

            // Runs with the next chat line. It matches a case-insensitive substring against this
            // screen's list, so "ste" matches "Steve", and a search made from the banned-only view
            // only finds banned players.
            MarketPlacePlus.getInstance().getChatInputManager().waitForInput(player, input -> {
                List<OfflinePlayer> searchResults = allPlayers.stream()
                        .filter(p -> p.getName().toLowerCase().contains(input.toLowerCase()))
                        .collect(Collectors.toList());

                // An empty result still falls through and opens an empty page 1 after the message.
                if (searchResults.isEmpty()) {
                    plugin.getLanguageManager().send(player, "ext.admin2.no-players-match", "query", input);
                }

                AdminPlayersGUI results = new AdminPlayersGUI(plugin, player, 1);
                // The constructor has already loaded and sorted the full list, and this replaces
                // it before open() shows the results.
                results.allPlayers = searchResults;
                results.open();
            });
        });

        // Show banned only filter
        ItemStack bannedFilter = createItem(Material.REDSTONE_BLOCK,
                "§cShow Banned Only",
                "§7Filter to show only",
                "§7banned players",
                "",
                "§eClick to filter"
        );
        setItem(53, bannedFilter, e -> {
            AdminPlayersGUI bannedOnly = new AdminPlayersGUI(plugin, player, 1);
            bannedOnly.allPlayers = allPlayers.stream()
                    .filter(p -> plugin.getAdminManager().isPlayerBanned(p.getUniqueId()))
                    .collect(Collectors.toList());
            navigateTo(bannedOnly);
        });

        // Display players
        int startIndex = (page - 1) * ITEMS_PER_PAGE;
        // For page 2 with 40 players, startIndex is 28 and endIndex is min(56, 40) = 40, so 12
        // heads are drawn. A page past the end gives startIndex at or above the size, and the loop
        // draws nothing.
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, allPlayers.size());
        // These are columns 1 to 7 of rows 1 to 4 in the 9-wide grid, so the heads sit inside the
        // pane border.
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};

        int slotIndex = 0;
        for (int i = startIndex; i < endIndex && slotIndex < slots.length; i++, slotIndex++) {
            OfflinePlayer targetPlayer = allPlayers.get(i);
            Map<String, Object> stats = plugin.getAdminManager().getPlayerStatistics(targetPlayer.getUniqueId());
            // The cast unboxes a Boolean, so the stats map must hold one under "isBanned". A
            // missing entry would throw here.
            boolean isBanned = (boolean) stats.get("isBanned");

            ItemStack playerHead = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) playerHead.getItemMeta();
            meta.setOwningPlayer(targetPlayer);
            meta.setDisplayName((isBanned ? "§c" : "§a") + targetPlayer.getName());

            List<String> lore = new ArrayList<>();
            // Only the first 8 characters of the UUID are shown, to keep the lore short.
            lore.add("§7UUID: §f" + targetPlayer.getUniqueId().toString().substring(0, 8) + "...");
            lore.add("");
            lore.add("§7Status: " + (isBanned ? "§cBanned" : "§aActive"));
            if (isBanned) {
                String reason = plugin.getAdminManager().getBanReason(targetPlayer.getUniqueId());
                lore.add("§7Ban Reason: §c" + reason);
            }
            lore.add("");
            lore.add("§7Active Listings: §e" + stats.get("activeListings"));
            lore.add("§7Total Shops: §e" + stats.get("totalShops"));
            lore.add("§7Total Earnings: §a$" + String.format("%.2f", stats.get("totalEarnings")));
            lore.add("§7Total Spent: §c$" + String.format("%.2f", stats.get("totalSpent")));
            lore.add("");
            lore.add("§e§lLeft Click §7to manage");
            lore.add("§c§lRight Click §7for quick actions");

            meta.setLore(lore);
            playerHead.setItemMeta(meta);

            setItem(slots[slotIndex], playerHead, e -> {
                if (e.isLeftClick()) {
                    navigateTo(new AdminPlayerManageGUI(plugin, player, targetPlayer));
                } else if (e.isRightClick()) {
                    // Quick actions menu
                    openQuickActionsMenu(targetPlayer);
                }
            });
        }

        // Navigation buttons
        int maxPages = (allPlayers.size() - 1) / ITEMS_PER_PAGE;
        // maxPages is the zero-based index of the last page: 28 players give 0, and 29 give 1. An
        // empty list gives (-1)/28, which Java truncates to 0. The current page is passed as page
        // - 1 so that both values are zero-based.
        addNavigationButtons(page - 1, maxPages,
                () -> navigateTo(new AdminPlayersGUI(plugin, player, page - 1)),
                () -> navigateTo(new AdminPlayersGUI(plugin, player, page + 1))
        );
    }

    /**
     * Only closes the inventory and sends chat lines naming the player. It performs no ban, unban
     * or clear action itself.
     */
    private void openQuickActionsMenu(OfflinePlayer targetPlayer) {
        player.closeInventory();
        plugin.getLanguageManager().send(player, "ext.admin2.quick-actions-header", "player", targetPlayer.getName());
        plugin.getLanguageManager().send(player, "ext.admin2.quick-ban", "player", targetPlayer.getName());
        plugin.getLanguageManager().send(player, "ext.admin2.quick-unban", "player", targetPlayer.getName());
        plugin.getLanguageManager().send(player, "ext.admin2.quick-clear", "player", targetPlayer.getName());
        plugin.getLanguageManager().send(player, "ext.admin2.quick-stats", "player", targetPlayer.getName());
        plugin.getLanguageManager().send(player, "ext.admin2.quick-return");
    }
}
