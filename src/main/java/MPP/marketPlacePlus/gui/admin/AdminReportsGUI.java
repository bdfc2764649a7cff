/*
 * Shows moderators a paged list of player reports filtered by status, with report counts and
 * one-click status changes. Each build of the screen reloads the list for the current filter,
 * clamps the page, then draws the statistics and filter buttons in the top row, up to 28 report
 * tiles and the page arrows. The filter, the page and the loaded list are instance state shared by
 * the click handlers, which change them and call refresh(). A left click on a tile opens its
 * detail screen, and a right click moves a pending report to review.
 */
package MPP.marketPlacePlus.gui.admin;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.gui.BaseGUI;
import MPP.marketPlacePlus.models.Report;
import MPP.marketPlacePlus.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Admin reports management GUI
 */
public class AdminReportsGUI extends BaseGUI {
    private final MarketPlacePlus plugin;
    /**
     * Only PENDING and REVIEWING get their own list; any other value selects the resolved view.
     * That is why the resolved button sets RESOLVED and tests for "neither of the other two".
     */
    private Report.ReportStatus filterStatus = Report.ReportStatus.PENDING;
    /**
     * Replaced by loadReports on each setupGUI, so it reflects the report manager as it was at the
     * last build.
     */
    private List<Report> reports;
    /**
     * Zero-based page index; the first tile shown is reports.get(currentPage * 28).
     */
    private int currentPage = 0;
    /**
     * Matches the inner area of the six-row screen: seven columns across four rows, slots 10–16
     * down to 37–43.
     */
    private static final int REPORTS_PER_PAGE = 28;
    
    public AdminReportsGUI(MarketPlacePlus plugin, Player player) {
        super(player, "§c§lReports Management", 6);
        this.plugin = plugin;
    }
    
    @Override
    public void setupGUI() {
        fillBorder(Material.RED_STAINED_GLASS_PANE);
        
        // Load reports
        loadReports();
        // A report that left the list may leave the current page past the last one.
        currentPage = Math.min(currentPage, getMaxPages());
        
        // Top row - Controls
        addControlButtons();
        
        // Reports display
        displayReports();
        
        // Navigation
        addNavigationButtons(currentPage, getMaxPages(), this::previousPage, this::nextPage);
    }
    
    /**
     * Chooses the report manager query from filterStatus, and the default branch handles every
     * status other than the two named ones.
     */
    private void loadReports() {
        switch (filterStatus) {
            case PENDING:
                reports = plugin.getReportManager().getPendingReports();
                break;
            case REVIEWING:
                reports = plugin.getReportManager().getReviewingReports();
                break;
            default:
                // Get all non-pending/reviewing
                reports = plugin.getReportManager().getResolvedReports(100);
                break;
        }
    }
    
    /**
     * Reads the statistics map once and uses it for the book and for all three filter counts; the
     * resolved button's count adds the "resolved" and "dismissed" entries. A filter click does
     * nothing when that filter is already active; otherwise it resets the page to 0, because the
     * old page index may not exist in the new list.
     */
    private void addControlButtons() {
        // Statistics
        Map<String, Integer> stats = plugin.getReportManager().getReportStatistics();
        ItemStack statsItem = createItem(Material.BOOK,
            "§6§lReport Statistics",
            "§7Total Reports: §e" + stats.get("total"),
            "§7Pending: §c" + stats.get("pending"),
            "§7Under Review: §6" + stats.get("reviewing"),
            "§7Resolved: §a" + stats.get("resolved"),
            "§7Dismissed: §8" + stats.get("dismissed"),
            "",
            "§eClick to refresh"
        );
        setItem(4, statsItem, event -> refresh());
        
        // Filter buttons
        ItemStack pendingFilter = createItem(
            filterStatus == Report.ReportStatus.PENDING ? Material.REDSTONE_BLOCK : Material.REDSTONE,
            "§c§lPending Reports",
            "§7Show reports awaiting review",
            "§7Count: §e" + stats.get("pending"),
            "",
            filterStatus == Report.ReportStatus.PENDING ? "§a§lCURRENTLY SELECTED" : "§eClick to filter"
        );
        setItem(0, pendingFilter, event -> {
            if (filterStatus != Report.ReportStatus.PENDING) {
                filterStatus = Report.ReportStatus.PENDING;
                currentPage = 0;
                refresh();
            }
        });
        
        ItemStack reviewingFilter = createItem(
            filterStatus == Report.ReportStatus.REVIEWING ? Material.GOLD_BLOCK : Material.GOLD_INGOT,
            "§6§lUnder Review",
            "§7Show reports being reviewed",
            "§7Count: §e" + stats.get("reviewing"),
            "",
            filterStatus == Report.ReportStatus.REVIEWING ? "§a§lCURRENTLY SELECTED" : "§eClick to filter"
        );
        setItem(1, reviewingFilter, event -> {
            if (filterStatus != Report.ReportStatus.REVIEWING) {
                filterStatus = Report.ReportStatus.REVIEWING;
                currentPage = 0;
                refresh();
            }
        });
        
        ItemStack resolvedFilter = createItem(
            filterStatus != Report.ReportStatus.PENDING && filterStatus != Report.ReportStatus.REVIEWING ? 
            Material.EMERALD_BLOCK : Material.EMERALD,
            "§a§lResolved Reports",
            "§7Show completed reports",
            "§7Count: §e" + (stats.get("resolved") + stats.get("dismissed")),
            "",
            (filterStatus != Report.ReportStatus.PENDING && filterStatus != Report.ReportStatus.REVIEWING) ? 
                "§a§lCURRENTLY SELECTED" : "§eClick to filter"
        );
        setItem(2, resolvedFilter, event -> {
            if (filterStatus == Report.ReportStatus.PENDING || filterStatus == Report.ReportStatus.REVIEWING) {
                filterStatus = Report.ReportStatus.RESOLVED;
                currentPage = 0;
                refresh();
            }
        });
        
        // Back button
        ItemStack backButton = createItem(Material.ARROW, "§cBack to Admin Panel");
        setItem(8, backButton, event -> navigateTo(new AdminPanelGUI(plugin, player)));
    }
    
    /**
     * Lays out tiles from slot 10 onward. When the slot reaches a right-edge column (slot % 9 ==
     * 8), it jumps two, past that edge and the next row's left edge, so after 16 it goes from 17
     * to 19. 28 tiles therefore fill 10–16, 19–25, 28–34 and 37–43.
     */
    private void displayReports() {
        int startIndex = currentPage * REPORTS_PER_PAGE;
        int endIndex = Math.min(startIndex + REPORTS_PER_PAGE, reports.size());
        
        int slot = 10;
        for (int i = startIndex; i < endIndex; i++) {
            if (slot % 9 == 8) slot += 2; // Skip edge slots
            
            Report report = reports.get(i);
            ItemStack reportItem = createReportItem(report);
            
            // Each handler captures its own report variable, so a click acts on the report drawn
            // in that slot.
            setItem(slot, reportItem, event -> {
                // A plain left click opens the detail screen. A right click starts a review only
                // while the report is still PENDING and passes the clicker's UUID as a string. Any
                // other click type does nothing.
                if (event.getClick() == ClickType.LEFT) {
                    // View details
                    navigateTo(new AdminReportDetailsGUI(plugin, player, report));
                } else if (event.getClick() == ClickType.RIGHT && 
                          report.getStatus() == Report.ReportStatus.PENDING) {
                    // Quick review
                    plugin.getReportManager().updateReportStatus(
                        report.getId(), 
                        Report.ReportStatus.REVIEWING,
                        player.getUniqueId().toString()
                    );
                    playSuccessSound();
                    refresh();
                }
            });
            
            slot++;
        }
    }
    
    /**
     * Picks a wool colour and a matching text colour code from the status, with white wool and
     * gray text for any status not listed. The title shows only the first eight characters of the
     * report id.
     */
    private ItemStack createReportItem(Report report) {
        Material material;
        switch (report.getStatus()) {
            case PENDING:
                material = Material.RED_WOOL;
                break;
            case REVIEWING:
                material = Material.YELLOW_WOOL;
                break;
            case RESOLVED:
                material = Material.LIME_WOOL;
                break;
            case DISMISSED:
                material = Material.GRAY_WOOL;
                break;
            default:
                material = Material.WHITE_WOOL;
        }
        
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        String statusColor;
        switch (report.getStatus()) {
            case PENDING:
                statusColor = "§c";
                break;
            case REVIEWING:
                statusColor = "§6";
                break;
            case RESOLVED:
                statusColor = "§a";
                break;
            case DISMISSED:
                statusColor = "§8";
                break;
            default:
                statusColor = "§7";
        }
        
        meta.setDisplayName(statusColor + "Report #" + report.getId().substring(0, 8));
        
        List<String> lore = new ArrayList<>();
        lore.add("§7Type: §e" + report.getReportType().name());
        lore.add("§7Reporter: §e" + report.getReporterName());
        lore.add("§7Reported: §c" + report.getReportedName());
        lore.add("§7Reason: §f" + report.getReason());
        lore.add("§7Time: §f" + TimeUtils.formatTimeAgo(report.getReportTime()));
        lore.add("§7Status: " + statusColor + report.getStatus().name());
        
        // resolvedBy is parsed as a UUID string and turned into a name through the server's
        // offline-player lookup; reports without a resolver skip this line.
        if (report.getResolvedBy() != null) {
            lore.add("§7Resolved by: §e" + plugin.getServer()
                .getOfflinePlayer(UUID.fromString(report.getResolvedBy())).getName());
        }
        
        lore.add("");
        lore.add("§aLeft-click to view details");
        // Shown only for pending reports, because the right-click handler in displayReports
        // ignores every other status.
        if (report.getStatus() == Report.ReportStatus.PENDING) {
            lore.add("§eRight-click to start review");
        }
        
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }
    
    /**
     * Returns the last zero-based page index, not a page count. 28 reports give 27/28 = 0, one
     * page, and 29 reports give 28/28 = 1, two pages. An empty list gives -1/28 = 0 by integer
     * division, and Math.max keeps the result at 0 or above.
     */
    private int getMaxPages() {
        return Math.max(0, (reports.size() - 1) / REPORTS_PER_PAGE);
    }
    
    private void previousPage() {
        if (currentPage > 0) {
            currentPage--;
            refresh();
        }
    }
    
    private void nextPage() {
        // Compares against the last index, so with 29 reports the page can move from 0 to 1 but no
        // further.
        if (currentPage < getMaxPages()) {
            currentPage++;
            refresh();
        }
    }
}
