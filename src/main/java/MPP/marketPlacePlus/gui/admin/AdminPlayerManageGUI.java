/*
 * Builds the five-row admin hub for one player. A head shows the player's identity, ban status and
 * market statistics, and buttons let the admin ban or unban, open that player's listings or shops,
 * wipe their market data, or print recent trades to chat. The statistics map is read once per draw
 * and feeds both the head's lore and the counts on the buttons. Actions that need typed input
 * close the inventory, wait for one chat message, act through the admin manager, then open a new
 * instance of this screen so status and counts are read again. Unban refreshes in place instead.
 */
package MPP.marketPlacePlus.gui.admin;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.gui.BaseGUI;
import MPP.marketPlacePlus.models.MarketItem;
import MPP.marketPlacePlus.models.PlayerShop;
import MPP.marketPlacePlus.models.TradeHistory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class AdminPlayerManageGUI extends BaseGUI {

    private final MarketPlacePlus plugin;
    private final OfflinePlayer targetPlayer;

    public AdminPlayerManageGUI(MarketPlacePlus plugin, Player player, OfflinePlayer targetPlayer) {
        super(player, "§c§lManaging: " + targetPlayer.getName(), 5);
        this.plugin = plugin;
        this.targetPlayer = targetPlayer;
    }

    @Override
    public void setupGUI() {
        fillBorder(Material.RED_STAINED_GLASS_PANE);

        // Back button
        ItemStack backButton = createItem(Material.BARRIER, "§cBack to Players", "§7Click to return");
        // Returns to the player list at page 1, not at the page the admin came from.
        setItem(36, backButton, e -> navigateTo(new AdminPlayersGUI(plugin, player, 1)));

        // Player info
        Map<String, Object> stats = plugin.getAdminManager().getPlayerStatistics(targetPlayer.getUniqueId());
        // The cast unboxes the value, so the map must hold a Boolean under isBanned; a missing key
        // throws a NullPointerException while drawing.
        boolean isBanned = (boolean) stats.get("isBanned");

        ItemStack playerInfo = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) playerInfo.getItemMeta();
        // Ties the head to the target so the client can render that player's skin.
        meta.setOwningPlayer(targetPlayer);
        meta.setDisplayName("§e" + targetPlayer.getName());

        List<String> lore = new ArrayList<>();
        lore.add("§7UUID: §f" + targetPlayer.getUniqueId());
        lore.add("");
        lore.add("§7Status: " + (isBanned ? "§cBanned" : "§aActive"));
        if (isBanned) {
            // The reason is fetched separately and only for banned players, since the statistics
            // map carries just the flag.
            lore.add("§7Reason: §c" + plugin.getAdminManager().getBanReason(targetPlayer.getUniqueId()));
        }
        lore.add("");
        lore.add("§7Total Listings: §e" + stats.get("totalListings"));
        lore.add("§7Active Listings: §e" + stats.get("activeListings"));
        lore.add("§7Total Shops: §e" + stats.get("totalShops"));
        // %.2f needs a floating-point value, so totalEarnings and totalSpent must be stored as a
        // Double or similar, not an Integer, or String.format throws.
        lore.add("§7Total Earnings: §a$" + String.format("%.2f", stats.get("totalEarnings")));
        lore.add("§7Total Spent: §c$" + String.format("%.2f", stats.get("totalSpent")));

        meta.setLore(lore);
        playerInfo.setItemMeta(meta);
        setItem(4, playerInfo, null);

        // Ban/Unban
        if (isBanned) {
            ItemStack unbanItem = createItem(Material.EMERALD_BLOCK, "§a§lUnban Player",
                    "§7Remove market ban for", "§7" + targetPlayer.getName(), "",
                    "§aClick to unban");
            setItem(20, unbanItem, e -> {
                // Unban needs no input, so it keeps the inventory open and refreshes, which swaps
                // in the ban button.
                if (plugin.getAdminManager().unbanPlayerFromMarket(targetPlayer.getUniqueId(), player)) {
                    plugin.getLanguageManager().send(player, "ext.admin2.unbanned-success", "player", targetPlayer.getName());
                    playSuccessSound();
                    refresh();
                } else {
                    plugin.getLanguageManager().send(player, "ext.admin2.unban-failed");
                    playErrorSound();
                }
            });
        } else {
            ItemStack banItem = createItem(Material.REDSTONE_BLOCK, "§c§lBan Player",
                    "§7Ban from marketplace", "", "§cClick to ban");
            setItem(20, banItem, e -> {
                player.closeInventory();
                plugin.getLanguageManager().send(player, "ext.admin2.ban-reason-prompt");
                // Any chat message is taken as the ban reason; there is no cancel word or length
                // check here.
                MarketPlacePlus.getInstance().getChatInputManager().waitForInput(player, reason -> {
                    if (plugin.getAdminManager().banPlayerFromMarket(targetPlayer.getUniqueId(), player, reason)) {
                        plugin.getLanguageManager().send(player, "ext.admin2.banned-success", "player", targetPlayer.getName());
                    } else {
                        plugin.getLanguageManager().send(player, "ext.admin2.ban-failed");
                    }
                    // Reopened whether the ban worked or not; the new instance reads isBanned
                    // again and shows the unban button after a successful ban.
                    new AdminPlayerManageGUI(plugin, player, targetPlayer).open();
                });
            });
        }

        // View Listings
        ItemStack viewListingsItem = createItem(Material.GOLD_INGOT, "§e§lView Listings",
                "§7View all listings by", "§7" + targetPlayer.getName(), "",
                "§7Active: §e" + stats.get("activeListings"), "", "§eClick to view");
        setItem(22, viewListingsItem, e -> {
            // Checked at click time rather than from the stats count, so a player whose last
            // listing ended since the draw gets an error instead of an empty listings page.
            List<MarketItem> playerListings = plugin.getAuctionManager().getPlayerActiveListings(targetPlayer.getUniqueId());
            if (playerListings.isEmpty()) {
                plugin.getLanguageManager().send(player, "ext.admin2.no-active-listings");
                playErrorSound();
            } else {
                navigateTo(new AdminPlayerListingsGUI(plugin, player, targetPlayer, 1));
            }
        });

        // View Shops
        ItemStack viewShopsItem = createItem(Material.CHEST, "§e§lView Shops",
                "§7View all shops owned by", "§7" + targetPlayer.getName(), "",
                "§7Total shops: §e" + stats.get("totalShops"), "", "§eClick to view");
        setItem(24, viewShopsItem, e -> {
            // Same click-time check for shops; AdminPlayerShopsGUI also handles an empty list
            // itself.
            List<PlayerShop> playerShops = plugin.getShopManager().getPlayerShops(targetPlayer.getUniqueId());
            if (playerShops.isEmpty()) {
                plugin.getLanguageManager().send(player, "ext.admin2.no-shops");
                playErrorSound();
            } else {
                navigateTo(new AdminPlayerShopsGUI(plugin, player, targetPlayer));
            }
        });

        // Clear Data
        ItemStack clearDataItem = createItem(Material.TNT, "§c§lClear All Data",
                "§7Remove all market data", "§7for " + targetPlayer.getName(), "",
                "§c§lWARNING: §7This action", "§7cannot be undone!",
                "", "§cClick to clear");
        setItem(30, clearDataItem, e -> {
            player.closeInventory();
            plugin.getLanguageManager().send(player, "ext.admin2.delete-warning", "player", targetPlayer.getName());
            plugin.getLanguageManager().send(player, "ext.admin2.delete-confirm-prompt");
            MarketPlacePlus.getInstance().getChatInputManager().waitForInput(player, input -> {
                // Only the word CONFIRM, in any case, goes ahead; every other reply, including a
                // typo, cancels without touching data.
                if (input.equalsIgnoreCase("CONFIRM")) {
                    if (plugin.getAdminManager().clearPlayerData(targetPlayer.getUniqueId(), player)) {
                        plugin.getLanguageManager().send(player, "ext.admin2.cleared-success", "player", targetPlayer.getName());
                    } else {
                        plugin.getLanguageManager().send(player, "admin.clear-failed");
                    }
                } else {
                    plugin.getLanguageManager().send(player, "ext.admin2.clear-cancelled");
                }
                // Reached on confirm, failure and cancel alike, so the admin always lands back on
                // a freshly read screen.
                new AdminPlayerManageGUI(plugin, player, targetPlayer).open();
            });
        });

        // View Trade History
        ItemStack tradeHistoryItem = createItem(Material.BOOK, "§b§lTrade History",
                "§7View transaction history", "§7for " + targetPlayer.getName(), "",
                "§7Total earned: §a$" + String.format("%.2f", stats.get("totalEarnings")),
                "§7Total spent: §c$" + String.format("%.2f", stats.get("totalSpent")), "",
                "§eClick to view");
        // Unlike the other action buttons, this one leaves the inventory open and only writes to
        // chat.
        setItem(32, tradeHistoryItem, e -> {
            // Fetch and display trade history
            plugin.getLanguageManager().send(player, "ext.admin2.transactions-header", "player", targetPlayer.getName());

            List<TradeHistory> history = plugin.getTradeHistoryManager().getPlayerHistory(targetPlayer.getUniqueId());
            if (history.isEmpty()) {
                plugin.getLanguageManager().send(player, "ext.admin2.no-transactions");
            } else {
                // Only the first ten entries, in the order getPlayerHistory returns them, are
                // printed; the rest cannot be reached from this screen.
                history.stream().limit(10).forEach(transaction -> {
                    plugin.getLanguageManager().send(player, "ext.admin2.transaction-line",
                            "message", transaction.getFormattedMessage());
                });
            }
        });
    }
}
