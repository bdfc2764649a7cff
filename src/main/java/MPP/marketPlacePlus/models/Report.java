/*
 * Models a player report against an auction, shop or player, and its handling by staff. The first
 * constructor starts a report as PENDING with a fresh random id and the current time, leaving
 * details and every resolution field null. The second restores all fourteen fields as given.
 * resolve and dismiss both close a report by setting the status, the handler, the time and a
 * resolution text, while setStatus changes only the status.
 */
package MPP.marketPlacePlus.models;

import java.time.LocalDateTime;
import java.util.UUID;

public class Report {
    public enum ReportType {
        AUCTION, SHOP, PLAYER
    }

    public enum ReportStatus {
        PENDING,    // Just reported, awaiting review
        REVIEWING,  // Admin is reviewing
        RESOLVED,   // Action taken
        DISMISSED   // No action needed
    }

    private final String id;
    private final String reporterId;
    private final String reporterName;
    private final String reportedId;
    private final String reportedName;
    private final ReportType reportType;
    private final String targetId; // Auction/Shop/Item ID
    private final String reason;
    /**
     * The first constructor leaves this null until setDetails is called.
     */
    private String details;
    private final LocalDateTime reportTime;
    private ReportStatus status;
    /**
     * resolvedBy, resolvedTime and resolution stay null until resolve or dismiss runs, unless the
     * restoring constructor supplies them.
     */
    private String resolvedBy;
    private LocalDateTime resolvedTime;
    private String resolution;

    public Report(String reporterId, String reporterName, String reportedId, String reportedName,
                  ReportType reportType, String targetId, String reason) {
        this.id = UUID.randomUUID().toString();
        this.reporterId = reporterId;
        this.reporterName = reporterName;
        this.reportedId = reportedId;
        this.reportedName = reportedName;
        this.reportType = reportType;
        this.targetId = targetId;
        this.reason = reason;
        this.reportTime = LocalDateTime.now();
        this.status = ReportStatus.PENDING;
    }

    // Constructor for restoring an existing report with all fields
    public Report(String id, String reporterId, String reporterName, String reportedId, String reportedName,
                  ReportType reportType, String targetId, String reason, String details,
                  LocalDateTime reportTime, ReportStatus status, String resolvedBy,
                  LocalDateTime resolvedTime, String resolution) {
        // No checks are made here, so a restored report can carry any combination of values, such
        // as RESOLVED with a null resolvedTime.
        this.id = id;
        this.reporterId = reporterId;
        this.reporterName = reporterName;
        this.reportedId = reportedId;
        this.reportedName = reportedName;
        this.reportType = reportType;
        this.targetId = targetId;
        this.reason = reason;
        this.details = details;
        this.reportTime = reportTime;
        this.status = status;
        this.resolvedBy = resolvedBy;
        this.resolvedTime = resolvedTime;
        this.resolution = resolution;
    }

    // Getters
    public String getId() { return id; }
    public String getReporterId() { return reporterId; }
    public String getReporterName() { return reporterName; }
    public String getReportedId() { return reportedId; }
    public String getReportedName() { return reportedName; }
    public ReportType getReportType() { return reportType; }
    public String getTargetId() { return targetId; }
    public String getReason() { return reason; }
    public String getDetails() { return details; }
    public LocalDateTime getReportTime() { return reportTime; }
    public ReportStatus getStatus() { return status; }
    public String getResolvedBy() { return resolvedBy; }
    public LocalDateTime getResolvedTime() { return resolvedTime; }
    public String getResolution() { return resolution; }

    // Setters
    public void setDetails(String details) { this.details = details; }
    /**
     * Changes only the status, for example to REVIEWING. Moving back to PENDING does not clear
     * resolvedBy, resolvedTime or resolution.
     */
    public void setStatus(ReportStatus status) { this.status = status; }

    /**
     * Works from any status and overwrites an earlier resolution or dismissal, stamping the
     * current time.
     */
    public void resolve(String resolvedBy, String resolution) {
        this.status = ReportStatus.RESOLVED;
        this.resolvedBy = resolvedBy;
        this.resolvedTime = LocalDateTime.now();
        this.resolution = resolution;
    }

    /**
     * Reuses resolvedBy and resolvedTime for the dismissing staff member and time, and stores a
     * fixed resolution text. Only the status tells a dismissal apart from a resolution.
     */
    public void dismiss(String dismissedBy) {
        this.status = ReportStatus.DISMISSED;
        this.resolvedBy = dismissedBy;
        this.resolvedTime = LocalDateTime.now();
        this.resolution = "Report dismissed";
    }
}
