/*
 * Keeps an in-memory map of player reports keyed by report id, filled from the market_reports
 * table at construction and on reload, and writes each change back through the plugin's database
 * connection. createReport checks a cooldown per reporter and target, then checks for an open
 * duplicate, then inserts the report. Only after a successful insert does it cache the report,
 * start the cooldown, message online admins and optionally call the Discord webhook. Status
 * changes update the cached Report first and then persist it with an UPDATE, while every query
 * method reads only the cache.
 */
package MPP.marketPlacePlus.managers;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.models.Report;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ReportManager {

    private final MarketPlacePlus plugin;
    /**
     * Keyed by Report.getId(); filled by loadReports and createReport, and the only source for
     * every lookup, filter and statistic below.
     */
    private final Map<String, Report> reportCache;
    /**
     * Holds the wall-clock millisecond time of the last successful report for each reporter and
     * target pair; it lives only in memory, so reload or a restart clears it.
     */
    private final Map<String, Long> cooldowns; // playerId_targetId -> timestamp
    
    /**
     * Milliseconds; createReport divides the remaining wait by 1000 with integer division, so 59.5
     * seconds left is shown as 59.
     */
    private static final long REPORT_COOLDOWN = 60000; // 1 minute between reports for same target

    public ReportManager(MarketPlacePlus plugin) {
        this.plugin = plugin;
        this.reportCache = new HashMap<>();
        this.cooldowns = new HashMap<>();
        // Loading runs inside the constructor, so the plugin's database manager must already be
        // usable here; a load failure is only logged and leaves the cache empty.
        loadReports();
    }

    /**
     * Create new report
     */
    public boolean createReport(Player reporter, String reportedId, String reportedName, 
                                Report.ReportType type, String targetId, String reason, String details) {
        // Check cooldown
        String cooldownKey = reporter.getUniqueId() + "_" + targetId;
        if (cooldowns.containsKey(cooldownKey)) {
            long lastReport = cooldowns.get(cooldownKey);
            long timeSince = System.currentTimeMillis() - lastReport;
            if (timeSince < REPORT_COOLDOWN) {
                // Example: a report at t=0 and a retry at t=42000 ms gives timeSince 42000, below
                // 60000, so remaining is 18 seconds and the call returns false without touching
                // the database.
                long remaining = (REPORT_COOLDOWN - timeSince) / 1000;
                plugin.getLanguageManager().send(reporter, "report.cooldown", "seconds", remaining);
                return false;
            }
        }

        // Check if already reported
        if (hasActiveReport(reporter.getUniqueId().toString(), targetId)) {
            // An open report is one by the same reporter on the same target that is PENDING or
            // REVIEWING; once it is resolved or dismissed, a new one is allowed after the
            // cooldown.
            plugin.getLanguageManager().send(reporter, "report.duplicate");
            return false;
        }

        Report report = new Report(
            reporter.getUniqueId().toString(),
            reporter.getName(),
            reportedId,
            reportedName,
            type,
            targetId,
            reason
        );

        // Null or empty details leave whatever the Report constructor set in place.
        if (details != null && !details.isEmpty()) {
            report.setDetails(details);
        }

        // The cache and cooldown change only after the insert succeeds, so a failed write leaves
        // nothing in memory and the reporter may retry at once.
        if (saveReport(report)) {
            reportCache.put(report.getId(), report);
            cooldowns.put(cooldownKey, System.currentTimeMillis());
            
            // Notify admins
            notifyAdmins("§c[REPORT] §e" + reporter.getName() + " §7reported " + type.name().toLowerCase() + 
                " from §e" + reportedName);
            
            // Send Discord webhook
            if (plugin.getConfig().getBoolean("discord.enabled") && plugin.getConfig().getBoolean("discord.send-reports")) {
                // The webhook is called only when both discord.enabled and discord.send-reports
                // are true.
                plugin.getDiscordWebhookManager().sendReportNotification(report);
            }
            
            return true;
        }
        return false;
    }

    /**
     * Check if player has active report for target
     */
    private boolean hasActiveReport(String reporterId, String targetId) {
        // Scans every cached report, closed ones included, so the cost grows with the total number
        // of reports kept.
        return reportCache.values().stream()
            .anyMatch(r -> r.getReporterId().equals(reporterId) && 
                          r.getTargetId().equals(targetId) &&
                          (r.getStatus() == Report.ReportStatus.PENDING || 
                           r.getStatus() == Report.ReportStatus.REVIEWING));
    }

    /**
     * Notify admins
     */
    private void notifyAdmins(String message) {
        // Goes only to players online right now who hold the admin reports permission; nothing is
        // queued for anyone offline.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("marketplaceplus.admin.reports")) {
                player.sendMessage(message);
            }
        }
    }

    /**
     * Get pending reports
     */
    public List<Report> getPendingReports() {
        // Newest report time first; the cache is a HashMap with no order of its own, so each
        // getter sorts.
        return reportCache.values().stream()
            .filter(r -> r.getStatus() == Report.ReportStatus.PENDING)
            .sorted(Comparator.comparing(Report::getReportTime).reversed())
            .collect(Collectors.toList());
    }

    /**
     * Get reviewing reports
     */
    public List<Report> getReviewingReports() {
        return reportCache.values().stream()
            .filter(r -> r.getStatus() == Report.ReportStatus.REVIEWING)
            .sorted(Comparator.comparing(Report::getReportTime).reversed())
            .collect(Collectors.toList());
    }

    /**
     * Get resolved reports
     */
    public List<Report> getResolvedReports(int limit) {
        // Newest resolved time first, with reports lacking one placed last; limit applies after
        // sorting, so limit 5 gives the five most recently closed.
        return reportCache.values().stream()
            .filter(r -> r.getStatus() == Report.ReportStatus.RESOLVED || 
                        r.getStatus() == Report.ReportStatus.DISMISSED)
            .sorted(Comparator.comparing(Report::getResolvedTime, Comparator.nullsLast(Comparator.reverseOrder())))
            .limit(limit)
            .collect(Collectors.toList());
    }

    /**
     * Get reports by player
     */
    public List<Report> getReportsByPlayer(String playerId) {
        // Matches the reported player's id, not the reporter's, and keeps reports of every status.
        return reportCache.values().stream()
            .filter(r -> r.getReportedId().equals(playerId))
            .sorted(Comparator.comparing(Report::getReportTime).reversed())
            .collect(Collectors.toList());
    }

    /**
     * Get report by ID
     */
    public Report getReport(String reportId) {
        // Returns null for an id not in the cache.
        return reportCache.get(reportId);
    }

    /**
     * Update report status
     */
    public boolean updateReportStatus(String reportId, Report.ReportStatus status, String updatedBy) {
        Report report = reportCache.get(reportId);
        if (report == null) return false;

        // The cached object changes before the database write, so if updateReport returns false
        // the cache keeps the new status while the table keeps the old one until reload.
        report.setStatus(status);
        
        if (status == Report.ReportStatus.REVIEWING) {
            // updatedBy must be a UUID string, and the name comes from the online player with that
            // UUID; only the first eight characters of the report id are shown.
            notifyAdmins("§6[REPORT] §e" + Bukkit.getPlayer(UUID.fromString(updatedBy)).getName() + 
                " §7is reviewing report #" + reportId.substring(0, 8));
        }
        
        // Rewrites status, resolver, resolved time and resolution together from the Report's
        // current state on every status change.
        return updateReport(report);
    }

    /**
     * Resolve report
     */
    public boolean resolveReport(String reportId, String resolvedBy, String resolution) {
        Report report = reportCache.get(reportId);
        if (report == null) return false;

        // Whatever Report.resolve sets, such as resolver, resolution and resolved time, is then
        // persisted by updateReport.
        report.resolve(resolvedBy, resolution);
        notifyAdmins("§a[REPORT] §e" + Bukkit.getPlayer(UUID.fromString(resolvedBy)).getName() + 
            " §7resolved report #" + reportId.substring(0, 8));
        
        return updateReport(report);
    }

    /**
     * Dismiss report
     */
    public boolean dismissReport(String reportId, String dismissedBy) {
        Report report = reportCache.get(reportId);
        if (report == null) return false;

        // Report.dismiss records the dismisser, and updateReport writes the resulting fields the
        // same way as a resolve.
        report.dismiss(dismissedBy);
        notifyAdmins("§e[REPORT] §e" + Bukkit.getPlayer(UUID.fromString(dismissedBy)).getName() + 
            " §7dismissed report #" + reportId.substring(0, 8));
        
        return updateReport(report);
    }

    /**
     * Get report statistics
     */
    public Map<String, Integer> getReportStatistics() {
        // Each status count is a separate pass over the cache; total is the cache size, whatever
        // the statuses.
        Map<String, Integer> stats = new HashMap<>();
        stats.put("total", reportCache.size());
        stats.put("pending", (int) reportCache.values().stream()
            .filter(r -> r.getStatus() == Report.ReportStatus.PENDING).count());
        stats.put("reviewing", (int) reportCache.values().stream()
            .filter(r -> r.getStatus() == Report.ReportStatus.REVIEWING).count());
        stats.put("resolved", (int) reportCache.values().stream()
            .filter(r -> r.getStatus() == Report.ReportStatus.RESOLVED).count());
        stats.put("dismissed", (int) reportCache.values().stream()
            .filter(r -> r.getStatus() == Report.ReportStatus.DISMISSED).count());
        
        return stats;
    }

    /**
     * Save report to database
     */
    private boolean saveReport(Report report) {
        // The resolution columns are not set here, so a new row carries only these eleven values.
        String sql = "INSERT INTO market_reports (id, reporter_id, reporter_name, reported_id, reported_name, " +
                    "report_type, target_id, reason, details, report_time, status) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            
            ps.setString(1, report.getId());
            ps.setString(2, report.getReporterId());
            ps.setString(3, report.getReporterName());
            ps.setString(4, report.getReportedId());
            ps.setString(5, report.getReportedName());
            ps.setString(6, report.getReportType().name());
            ps.setString(7, report.getTargetId());
            ps.setString(8, report.getReason());
            ps.setString(9, report.getDetails());
            // Stored as epoch seconds, reading the LocalDateTime as UTC; loadReports converts back
            // the same way, so 12:00:00.750 returns as 12:00:00.
            ps.setLong(10, report.getReportTime().toEpochSecond(java.time.ZoneOffset.UTC));
            ps.setString(11, report.getStatus().name());
            
            // Success means only that no SQLException was thrown; the affected row count is not
            // checked.
            ps.executeUpdate();
            return true;
            
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to save report: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Update report in database
     */
    private boolean updateReport(Report report) {
        String sql = "UPDATE market_reports SET status = ?, resolved_by = ?, resolved_time = ?, resolution = ? " +
                    "WHERE id = ?";
        
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            
            ps.setString(1, report.getStatus().name());
            ps.setString(2, report.getResolvedBy());
            
            // A missing resolved time is stored as SQL NULL, not 0, which loadReports detects with
            // getObject to rebuild a null.
            if (report.getResolvedTime() != null) {
                ps.setLong(3, report.getResolvedTime().toEpochSecond(java.time.ZoneOffset.UTC));
            } else {
                ps.setNull(3, java.sql.Types.BIGINT);
            }
            
            ps.setString(4, report.getResolution());
            ps.setString(5, report.getId());
            
            ps.executeUpdate();
            return true;
            
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to update report: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Load reports from database
     */
    private void loadReports() {
        String sql = "SELECT * FROM market_reports ORDER BY report_time DESC";
        
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            
            // Rows arrive newest first, but putting them into the HashMap cache discards that
            // order.
            ResultSet rs = ps.executeQuery();
            
            while (rs.next()) {
                // The full constructor keeps the stored id, status and resolution; report_type and
                // status must hold enum constant names exactly as saveReport wrote them.
                Report report = new Report(
                    rs.getString("id"),
                    rs.getString("reporter_id"),
                    rs.getString("reporter_name"),
                    rs.getString("reported_id"),
                    rs.getString("reported_name"),
                    Report.ReportType.valueOf(rs.getString("report_type")),
                    rs.getString("target_id"),
                    rs.getString("reason"),
                    rs.getString("details"),
                    LocalDateTime.ofEpochSecond(rs.getLong("report_time"), 0, java.time.ZoneOffset.UTC),
                    Report.ReportStatus.valueOf(rs.getString("status")),
                    rs.getString("resolved_by"),
                    rs.getObject("resolved_time") != null ? 
                        LocalDateTime.ofEpochSecond(rs.getLong("resolved_time"), 0, java.time.ZoneOffset.UTC) : null,
                    rs.getString("resolution")
                );
                reportCache.put(report.getId(), report);
            }
            
            // The count is the cache size after all rows were read.
            plugin.getLogger().info("Loaded " + reportCache.size() + " reports from database");
            
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to load reports: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reload reports
     */
    public void reload() {
        // Nothing is written first because every change was already persisted when made; cooldowns
        // are not stored, so they are simply lost and reporters may report again at once.
        reportCache.clear();
        cooldowns.clear();
        loadReports();
    }
}
