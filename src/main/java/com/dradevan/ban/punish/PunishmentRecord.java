/*
 * One punishment case: who was punished, by whom, why, for how long, and whether and by whom it
 * was revoked. Times are epoch milliseconds and durations seconds; a null expiry means no end
 * time. Whether the record still applies is derived from the active flag and the expiry, so an
 * expired tempban stops counting without anything clearing its flag.
 */
package com.dradevan.ban.punish;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class PunishmentRecord {

    private final String caseId;
    private PunishmentType type;
    private final UUID playerUuid;
    private final String playerName;
    private final String ipHash;
    private final String regionCode;
    private final String regionName;
    private String reason;
    private final String staffName;
    private final boolean silent;
    private boolean active;
    private boolean permanent;
    private Long durationSeconds;
    private final long createdAt;
    private Long expiresAt;
    private Long revokedAt;
    private String revokedBy;
    private String revokeReason;

    public PunishmentRecord(String caseId, PunishmentType type, UUID playerUuid, String playerName,
            String ipHash, String regionCode, String regionName, String reason, String staffName,
            boolean silent, boolean active, boolean permanent, Long durationSeconds, long createdAt,
            Long expiresAt) {
        this.caseId = caseId;
        this.type = type;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.ipHash = ipHash;
        this.regionCode = regionCode;
        this.regionName = regionName;
        this.reason = reason;
        this.staffName = staffName;
        this.silent = silent;
        this.active = active;
        this.permanent = permanent;
        this.durationSeconds = durationSeconds;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
    }

    /** The active flag, and either no expiry or an expiry still in the future. */
    public boolean isCurrentlyActive() {
        return active && (expiresAt == null || expiresAt > System.currentTimeMillis());
    }

    /**
     * "Permanent" without an end time, "Expired" once it has passed, otherwise the time left; the
     * last second still left shows as "1s".
     */
    public String getFormattedRemaining() {
        if (permanent || expiresAt == null) return "Permanent";
        long left = expiresAt - System.currentTimeMillis();
        if (left <= 0) return "Expired";
        return formatDuration(Math.max(1L, left / 1000L));
    }

    /**
     * Days, hours, minutes and seconds with zero parts left out, so 90061 gives "1d 1h 1m 1s" and
     * 604800 gives "7d"; null or a value not above 0 gives "Permanent".
     */
    public static String formatDuration(Long seconds) {
        if (seconds == null || seconds <= 0) return "Permanent";
        long s = seconds;
        List<String> parts = new ArrayList<>();
        if (s >= 86400L) parts.add(s / 86400L + "d");
        if (s % 86400L >= 3600L) parts.add(s % 86400L / 3600L + "h");
        if (s % 3600L >= 60L) parts.add(s % 3600L / 60L + "m");
        if (s % 60L > 0) parts.add(s % 60L + "s");
        return String.join(" ", parts);
    }

    public String getCaseId() { return caseId; }
    public PunishmentType getType() { return type; }
    public UUID getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public String getIpHash() { return ipHash; }
    public String getRegionCode() { return regionCode; }
    public String getRegionName() { return regionName; }
    public String getReason() { return reason; }
    public String getStaffName() { return staffName; }
    public boolean isSilent() { return silent; }
    public boolean isActive() { return active; }
    public boolean isPermanent() { return permanent; }
    public Long getDurationSeconds() { return durationSeconds; }
    public long getCreatedAt() { return createdAt; }
    public Long getExpiresAt() { return expiresAt; }
    public Long getRevokedAt() { return revokedAt; }
    public String getRevokedBy() { return revokedBy; }
    public String getRevokeReason() { return revokeReason; }

    public void setType(PunishmentType type) { this.type = type; }
    public void setReason(String reason) { this.reason = reason; }
    public void setActive(boolean active) { this.active = active; }
    public void setPermanent(boolean permanent) { this.permanent = permanent; }
    public void setDurationSeconds(Long durationSeconds) { this.durationSeconds = durationSeconds; }
    public void setExpiresAt(Long expiresAt) { this.expiresAt = expiresAt; }
    public void setRevokedAt(Long revokedAt) { this.revokedAt = revokedAt; }
    public void setRevokedBy(String revokedBy) { this.revokedBy = revokedBy; }
    public void setRevokeReason(String revokeReason) { this.revokeReason = revokeReason; }
}
