/*
 * Shows one report in a five-row admin inventory: its metadata, heads for the reporter and the
 * reported player, a preview of the reported listing or shop, and moderation buttons. setupGUI
 * fills the border, then calls the info, content and action builders in that order, and each one
 * places items in fixed slots. Open reports get dismiss, warn, delete-content and ban buttons.
 * Each button hands the work to the report, auction, shop or admin manager and then returns to the
 * reports list. Closed reports get a read-only summary of who closed them and how. Listings and
 * shops are looked up again on click, since they may disappear after the screen is drawn.
 */
package MPP.marketPlacePlus.gui.admin;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.gui.BaseGUI;
import MPP.marketPlacePlus.models.MarketItem;
import MPP.marketPlacePlus.models.PlayerShop;
import MPP.marketPlacePlus.models.Report;
import MPP.marketPlacePlus.utils.TimeUtils;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class AdminReportDetailsGUI extends BaseGUI {

    private final MarketPlacePlus plugin;
    private final Report report;
    /**
     * Month/day/year with a 24-hour clock. It is used for the submission, shop creation and
     * resolution times.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm");

    public AdminReportDetailsGUI(MarketPlacePlus plugin, Player player, Report report) {
        // Only the first 8 characters of the report id are shown, so the id must be at least 8
        // characters long or substring throws.
        super(player, "§c§lReport Details - #" + report.getId().substring(0, 8), 5);
        this.plugin = plugin;
        this.report = report;
    }

    @Override
    public void setupGUI() {
        fillBorder(Material.RED_STAINED_GLASS_PANE);

        // Display report information
        displayReportInfo();

        // Display reported content
        displayReportedContent();

        // Display actions
        displayActions();
    }

    private void displayReportInfo() {
        // Report information panel
        ItemStack reportInfo = createItem(Material.BOOK,
                "§6§lReport Information",
                "§7Report ID: §e#" + report.getId().substring(0, 8),
                "§7Type: §e" + report.getReportType().name(),
                "§7Status: §e" + report.getStatus().name(),
                "§7Submitted: §f" + report.getReportTime().format(DATE_FORMAT),
                "§7Time Ago: §f" + TimeUtils.formatTimeAgo(report.getReportTime()),
                "",
                "§7Reason: §c" + report.getReason()
        );

        // The details line is added only when details are non-null and non-empty. It is appended
        // to the lore createItem produced, then written back with setItemMeta, because edits to
        // the meta from getItemMeta do not reach the stack until it is set again.
        if (report.getDetails() != null && !report.getDetails().isEmpty()) {
            ItemMeta meta = reportInfo.getItemMeta();
            List<String> lore = meta.getLore();
            lore.add("§7Details: §f" + report.getDetails());
            meta.setLore(lore);
            reportInfo.setItemMeta(meta);
        }

        // The null handler makes this a display-only item.
        setItem(4, reportInfo, null);

        // Reporter information
        ItemStack reporterHead = createPlayerHead(
                report.getReporterName(),
                "§e§lReporter",
                "§7Name: §f" + report.getReporterName(),
                "§7UUID: §8" + report.getReporterId().substring(0, 8) + "...",
                "",
                "§eClick to view player"
        );
        // The stored reporter id must be a valid UUID string. UUID.fromString throws otherwise,
        // and only when this head is clicked.
        setItem(11, reporterHead, e -> {
            playClickSound();
            navigateTo(new AdminPlayerManageGUI(plugin, player,
                    plugin.getServer().getOfflinePlayer(UUID.fromString(report.getReporterId()))));
        });

        // Reported player information
        ItemStack reportedHead = createPlayerHead(
                report.getReportedName(),
                "§c§lReported Player",
                "§7Name: §f" + report.getReportedName(),
                "§7UUID: §8" + report.getReportedId().substring(0, 8) + "...",
                "",
                "§7Previous Reports: §e" + plugin.getReportManager().getReportsByPlayer(report.getReportedId()).size(),
                "",
                "§eClick to view player"
        );
        // Same UUID rule as the reporter head. The previous-reports count in the lore comes from
        // the report manager when the screen is built.
        setItem(15, reportedHead, e -> {
            playClickSound();
            navigateTo(new AdminPlayerManageGUI(plugin, player,
                    plugin.getServer().getOfflinePlayer(UUID.fromString(report.getReportedId()))));
        });
    }

    private void displayReportedContent() {
        ItemStack contentItem = null;

        switch (report.getReportType()) {
            case AUCTION:
                MarketItem marketItem = plugin.getAuctionManager().getListingById(UUID.fromString(report.getTargetId()));
                if (marketItem != null) {
                    // The stack is cloned so the added lore does not change the listing's own
                    // item. Existing lore is copied into a new list, or a new list is started when
                    // the item has none.
                    contentItem = marketItem.getItemStack().clone();
                    ItemMeta meta = contentItem.getItemMeta();
                    List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                    lore.add("");
                    lore.add("§c§lReported Listing");
                    lore.add("§7Seller: §e" + marketItem.getSellerName());
                    lore.add("§7Price: §6" + plugin.getEconomyManager().formatMoney(marketItem.getPrice()));
                    lore.add("§7Listed: §f" + TimeUtils.formatTimeAgo(marketItem.getListedTime()));
                    lore.add("");
                    lore.add("§eClick to view listing");
                    meta.setLore(lore);
                    contentItem.setItemMeta(meta);
                } else {
                    contentItem = createItem(Material.BARRIER,
                            "§cListing Not Found",
                            "§7The reported listing has been",
                            "§7removed or expired."
                    );
                }
                break;

            case SHOP:
                // Shops are looked up by the raw target id string, while auction targets are first
                // parsed as a UUID.
                PlayerShop shop = plugin.getShopManager().getShop(report.getTargetId());
                if (shop != null) {
                    contentItem = createItem(Material.CHEST,
                            "§e" + shop.getShopName(),
                            "§7Owner: §e" + shop.getOwnerName(),
                            "§7Items: §e" + shop.getItems().size(),
                            "§7Total Sales: §6" + plugin.getEconomyManager().formatMoney(shop.getTotalEarnings()),
                            "§7Created: §f" + shop.getCreatedTime().format(DATE_FORMAT),
                            "",
                            "§eClick to view shop"
                    );
                } else {
                    contentItem = createItem(Material.BARRIER,
                            "§cShop Not Found",
                            "§7The reported shop has been",
                            "§7removed or deleted."
                    );
                }
                break;

            case PLAYER:
                // A player report has no single listing or shop to preview, so it shows a generic
                // head with no click effect.
                contentItem = createItem(Material.PLAYER_HEAD,
                        "§cPlayer Report",
                        "§7Direct player report",
                        "§7Check player's listings and shops",
                        "§7for potential violations"
                );
                break;
        }

        // contentItem stays null only for a report type the switch does not handle, and then slot
        // 22 is left as it was.
        if (contentItem != null) {
            // The target is fetched again at click time. PLAYER reports and targets that no longer
            // exist do nothing and play no sound.
            setItem(22, contentItem, e -> {
                if (report.getReportType() == Report.ReportType.AUCTION) {
                    MarketItem item = plugin.getAuctionManager().getListingById(UUID.fromString(report.getTargetId()));
                    if (item != null) {
                        playClickSound();
                        player.closeInventory();
                        // A listing is not opened in a screen. The inventory closes and its id is
                        // sent to chat.
                        plugin.getLanguageManager().send(player, "ext.admin2.listing-id-line", "id", item.getId());
                    }
                } else if (report.getReportType() == Report.ReportType.SHOP) {
                    PlayerShop shop = plugin.getShopManager().getShop(report.getTargetId());
                    if (shop != null) {
                        playClickSound();
                        navigateTo(new AdminShopDetailsGUI(plugin, player, shop));
                    }
                }
            });
        }
    }

    private void displayActions() {
        // Only RESOLVED and DISMISSED count as closed. Any other status shows the four action
        // buttons.
        if (report.getStatus() != Report.ReportStatus.RESOLVED &&
                report.getStatus() != Report.ReportStatus.DISMISSED) {

            // Dismiss report
            ItemStack dismissButton = createItem(Material.GRAY_DYE,
                    "§7§lDismiss Report",
                    "§7Mark as invalid/false report",
                    "§7No action will be taken",
                    "",
                    "§eClick to dismiss"
            );
            setItem(29, dismissButton, e -> {
                playClickSound();
                // The admin is recorded as a UUID string, the same form the closed summary later
                // parses back with UUID.fromString.
                plugin.getReportManager().dismissReport(report.getId(), player.getUniqueId().toString());
                plugin.getLanguageManager().send(player, "ext.admin2.report-dismissed");
                navigateTo(new AdminReportsGUI(plugin, player));
            });

            // Warn player
            ItemStack warnButton = createItem(Material.YELLOW_DYE,
                    "§e§lWarn Player",
                    "§7Send a warning to the",
                    "§7reported player",
                    "",
                    "§eClick to warn"
            );
            setItem(31, warnButton, e -> {
                playClickSound();
                OfflinePlayer reported = plugin.getServer().getOfflinePlayer(UUID.fromString(report.getReportedId()));
                // The warning only reaches the player if they are online right now. The report is
                // resolved either way, so an offline player never gets these messages.
                if (reported.isOnline()) {
                    Player reportedPlayer = reported.getPlayer();
                    plugin.getLanguageManager().send(reportedPlayer, "report.warned-message", "reason", report.getReason());
                    plugin.getLanguageManager().send(reportedPlayer, "ext.report.warning-followup");
                }
                plugin.getReportManager().resolveReport(report.getId(), player.getUniqueId().toString(), "Warned player for: " + report.getReason());
                plugin.getLanguageManager().send(player, "ext.admin2.player-warned");
                navigateTo(new AdminReportsGUI(plugin, player));
            });

            // Delete reported content
            ItemStack deleteButton = createItem(Material.ORANGE_DYE,
                    "§6§lDelete Content",
                    "§7Remove the reported",
                    "§7listing or shop",
                    "",
                    "§eClick to delete"
            );
            setItem(32, deleteButton, e -> {
                playClickSound();
                // PLAYER reports match neither branch below, so deleted stays false and the admin
                // gets the already-removed message.
                boolean deleted = false;
                String resolution = "";

                if (report.getReportType() == Report.ReportType.AUCTION) {
                    MarketItem item = plugin.getAuctionManager().getListingById(UUID.fromString(report.getTargetId()));
                    if (item != null) {
                        // Whether the auction listing was removed comes from the admin manager's
                        // return value. For shops, the deleteShop call below is treated as a
                        // success without any check.
                        deleted = plugin.getAdminManager().deleteMarketListing(item.getIdAsUUID(), player);
                        resolution = "Listing removed for: " + report.getReason();
                    }
                } else if (report.getReportType() == Report.ReportType.SHOP) {
                    PlayerShop shop = plugin.getShopManager().getShop(report.getTargetId());
                    if (shop != null) {
                        plugin.getShopManager().deleteShop(shop.getId());
                        deleted = true;
                        resolution = "Shop deleted for: " + report.getReason();
                    }
                }

                // The report is resolved only when something was deleted. Otherwise it stays open,
                // and the screen still returns to the list.
                if (deleted) {
                    plugin.getReportManager().resolveReport(report.getId(), player.getUniqueId().toString(), resolution);
                    plugin.getLanguageManager().send(player, "ext.admin2.content-deleted");
                } else {
                    plugin.getLanguageManager().send(player, "ext.admin2.content-already-removed");
                }

                navigateTo(new AdminReportsGUI(plugin, player));
            });

            // Ban player
            ItemStack banButton = createItem(Material.RED_DYE,
                    "§c§lBan Player",
                    "§7Ban player from marketplace",
                    "§7They cannot buy, sell, or",
                    "§7create shops",
                    "",
                    "§cClick to ban"
            );
            setItem(33, banButton, e -> {
                playClickSound();
                String reason = "Banned for: " + report.getReason();
                // The ban reason carries the report's reason. The report is then resolved with
                // fixed text, whatever the ban call did.
                plugin.getAdminManager().banPlayerFromMarket(
                        UUID.fromString(report.getReportedId()),
                        player,
                        reason
                );
                plugin.getReportManager().resolveReport(report.getId(), player.getUniqueId().toString(), "Player banned from marketplace");
                plugin.getLanguageManager().send(player, "ext.admin2.player-banned-resolved");
                navigateTo(new AdminReportsGUI(plugin, player));
            });

        } else {
            // Already resolved or dismissed
            ItemStack resolvedInfo = createItem(Material.EMERALD_BLOCK,
                    "§a§lReport Closed",
                    "§7Status: §e" + report.getStatus().name(),
                    "§7Resolved by: §e" + plugin.getServer().getOfflinePlayer(UUID.fromString(report.getResolvedBy())).getName(),
                    "§7Resolved: §f" + report.getResolvedTime().format(DATE_FORMAT),
                    "",
                    "§7Resolution: §f" + (report.getResolution() != null ? report.getResolution() : "No details")
            );
            // The summary built above assumes closed reports have a UUID-string resolvedBy and a
            // non-null resolvedTime. Only a null resolution falls back to "No details".
            setItem(40, resolvedInfo, null);
        }

        // Back button
        ItemStack backButton = createItem(Material.ARROW, "§cBack to Reports");
        // The back button appears for both open and closed reports.
        setItem(36, backButton, e -> navigateTo(new AdminReportsGUI(plugin, player)));
    }

    /**
     * The first vararg becomes the display name and the rest become lore lines, so at least one
     * argument is required or lore[0] throws. The skin is looked up by player name through
     * getOfflinePlayer(String), not by UUID.
     */
    private ItemStack createPlayerHead(String playerName, String... lore) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(playerName);
        meta.setOwningPlayer(offlinePlayer);
        meta.setDisplayName(lore[0]);
        List<String> loreList = new ArrayList<>();
        for (int i = 1; i < lore.length; i++) {
            loreList.add(lore[i]);
        }
        meta.setLore(loreList);
        head.setItemMeta(meta);
        return head;
    }
}
