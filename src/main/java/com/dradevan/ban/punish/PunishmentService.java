/*
 * Holds every punishment as a record in one in-memory list, newest first, saves it to data.yml and
 * mirrors it to a website through WebSyncClient. punish and revoke change the list, save it in the
 * background, apply the effect to an online player on a game thread and mark new case IDs for
 * upload. Each runWebSyncTick uploads either a first full batch or only the unconfirmed records,
 * plus acknowledgements, then applies the response: settings, templates, staff roles, imported
 * punishments and queued web actions. Lookups scan the same list, so the first match is always the
 * newest one. loadConfig should run before cases are created, because the case-ID prefix,
 * broadcast and freeze settings come from it.
 */
package com.dradevan.ban.punish;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dradevan.ban.DradevanBan;
import com.dradevan.ban.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Core punishment engine with Web Sync routing.
 *
 * <h2>Moderation flow</h2>
 * <ol>
 *   <li>Player joins → {@link #trackPlayerConnection(String, String)} caches
 *       IP hash + region (async geo via {@link WebSyncClient}).</li>
 *   <li>{@link #punish} creates a {@link PunishmentRecord} and applies the effect immediately.</li>
 *   <li>Ban/kick/mute message is sent with a case ID
 *       ({@code [PREFIX]-[6 hex]}).</li>
 *   <li>The record is pushed to the website; Web Sync ticks push unsynced records and poll
 *       for staff web edits (durations, revokes, actions).</li>
 * </ol>
 */
public final class PunishmentService {

    /**
     * Matches one number-unit pair, with optional whitespace between them and in either letter
     * case; parseDuration adds up every pair it finds, so "1d 12h" matches twice.
     */
    private static final Pattern DURATION_PART = Pattern.compile("(\\d+)\\s*([wdhms])", Pattern.CASE_INSENSITIVE);
    /**
     * One shared SecureRandom supplies the random part of every generated case ID.
     */
    private static final SecureRandom RNG = new SecureRandom();

    private final JavaPlugin plugin;
    private final BanScreenFormatter formatter = new BanScreenFormatter();
    private final WebSyncClient webSync;
    /**
     * Newest-first list: punish and web imports insert at index 0. Because it is copy-on-write,
     * the save and sync callbacks can iterate it from other threads without locks while the game
     * thread adds records, but every add copies the whole list.
     */
    private final List<PunishmentRecord> records = new CopyOnWriteArrayList<>();
    /**
     * Starts with the built-in defaults and is replaced as a whole only when a sync response
     * carries at least one template.
     */
    private final List<PunishTemplate> templates = new CopyOnWriteArrayList<>();
    /**
     * UUIDs frozen right now; applyLiveEffect adds them, while revoke, unfreezePlayer and
     * handleFrozenLogout remove them. The set is not saved, so it is empty after a restart.
     */
    private final Set<UUID> frozenPlayers = ConcurrentHashMap.newKeySet();
    private final Set<UUID> staffChatToggle = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by lowercased player name, with values from WebSyncClient.hashIp rather than raw
     * addresses; entries are added on each connection and never removed here.
     */
    private final Map<String, String> playerIpHashes = new ConcurrentHashMap<>();
    /**
     * Filled when the asynchronous geo lookup completes, so a lookup made right after a join can
     * still fall back to UN/Unknown.
     */
    private final Map<String, WebSyncClient.GeoResult> playerRegions = new ConcurrentHashMap<>();

    /**
     * IDs of web actions already applied here; they go out with the next sync request and are then
     * cleared.
     */
    private final List<String> pendingAcks = new CopyOnWriteArrayList<>();
    /**
     * Case IDs created with pushToWeb whose upload has not been confirmed; the next incremental
     * tick uploads these records again.
     */
    private final Set<String> unsyncedCaseIds = ConcurrentHashMap.newKeySet();
    /** username (lowercased) → dashboard role (owner/admin/moderator/helper) */
    private final Map<String, String> webStaffRoles = new ConcurrentHashMap<>();

    /**
     * Built-in defaults that stay in effect until loadConfig or a synced settings block overwrites
     * them.
     */
    private boolean broadcastPunishments = true;
    private boolean freezeLogoutAutoBan = true;
    /**
     * Seconds of the automatic ban for logging out while frozen; 2592000 is the same value the
     * built-in templates label "30d".
     */
    private long freezeLogoutDurationSec = 2592000L;
    private int pollIntervalSeconds = 10;
    private String serverSlug = "myserver";
    /**
     * Volatile because the sync callback writes it on another thread and the next tick reads it;
     * false makes the next tick send a full batch.
     */
    private volatile boolean initialFullSynced = false;

    /**
     * Only wires the web client and the default templates; config and saved records load
     * separately through loadConfig and loadData.
     */
    public PunishmentService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.webSync = new WebSyncClient(plugin);
        loadDefaultTemplates();
    }

    /**
     * Re-reads config.yml from disk, so edits there take effect. Values that synced settings also
     * cover are overwritten again on the next successful tick.
     */
    public void loadConfig() {
        plugin.reloadConfig();
        FileConfiguration cfg = plugin.getConfig();
        serverSlug = cfg.getString("web-sync.server-slug", "myserver");
        // Clamped to at least 5 seconds; a configured 2 becomes 5.
        pollIntervalSeconds = Math.max(5, cfg.getInt("web-sync.poll-interval-seconds", 10));
        broadcastPunishments = cfg.getBoolean("settings.broadcast-punishments", true);
        freezeLogoutAutoBan = cfg.getBoolean("settings.freeze-logout-auto-ban", true);
        freezeLogoutDurationSec = cfg.getLong("settings.freeze-logout-duration-seconds", 2592000L);

        // The default appeal URL is built from serverSlug, which must be read first, as the line
        // above does.
        formatter.setAppealUrl(cfg.getString("settings.appeal-url",
                "https://bansync.example/server/core/bansystem/" + serverSlug));
        formatter.setPermanentLines(cfg.getStringList("ban-screens.permanent"));
        formatter.setTemporaryLines(cfg.getStringList("ban-screens.temporary"));
        formatter.setIpBanLines(cfg.getStringList("ban-screens.ipban"));
        formatter.setKickLines(cfg.getStringList("ban-screens.kick"));
        formatter.setMuteChatFormat(cfg.getString("ban-screens.mute-chat"));

        // Web sync is switched on or off and pointed at its endpoint from the same config pass.
        webSync.configure(
                cfg.getBoolean("web-sync.enabled", true),
                cfg.getString("web-sync.api-url", "https://bansync.example/api/ban-system/plugin"),
                cfg.getString("web-sync.api-key", ""),
                cfg.getBoolean("web-sync.geo-lookup", true)
        );
    }

    /**
     * Rebuilds the record list from data.yml, keyed by case ID. If the file or the punishments
     * section is missing, it returns before clearing, so records already in memory stay.
     */
    public void loadData() {
        File file = new File(plugin.getDataFolder(), "data.yml");
        if (!file.exists()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection sec = yaml.getConfigurationSection("punishments");
        if (sec == null) return;
        records.clear();
        for (String key : sec.getKeys(false)) {
            ConfigurationSection c = sec.getConfigurationSection(key);
            if (c == null) continue;
            String uuidStr = c.getString("playerUuid", "");
            // A blank or malformed UUID is stored as null, and lookups then match on the name
            // alone.
            UUID uuid = (uuidStr == null || uuidStr.isBlank()) ? null : parseUuidSafe(uuidStr);
            // Optional numbers are read only when present, so missing keys stay null rather than
            // 0; a null expiry means no end time.
            Long dur = c.contains("durationSeconds") ? c.getLong("durationSeconds") : null;
            Long exp = c.contains("expiresAt") ? c.getLong("expiresAt") : null;
            // The case ID falls back to the section key, which saveSync writes as the case ID
            // anyway. A missing type becomes TEMPBAN, a missing active flag becomes false and a
            // missing createdAt becomes the load time.
            PunishmentRecord r = new PunishmentRecord(
                    c.getString("caseId", key),
                    PunishmentType.fromString(c.getString("type", "TEMPBAN")),
                    uuid,
                    c.getString("playerName", "Unknown"),
                    c.getString("ipHash", ""),
                    c.getString("regionCode", "UN"),
                    c.getString("regionName", "Unknown"),
                    c.getString("reason", "Rule Violation"),
                    c.getString("staffName", "Console"),
                    c.getBoolean("silent", false),
                    c.getBoolean("active", false),
                    c.getBoolean("permanent", false),
                    dur,
                    c.getLong("createdAt", System.currentTimeMillis()),
                    exp
            );
            // The revoke fields are optional. The two getString calls give null when a key is
            // absent, which matches saveSync writing them only when non-null.
            if (c.contains("revokedAt")) r.setRevokedAt(c.getLong("revokedAt"));
            r.setRevokedBy(c.getString("revokedBy"));
            r.setRevokeReason(c.getString("revokeReason"));
            records.add(r);
        }
    }

    /**
     * Synchronized so that two background saves never write the file at the same time. Each call
     * writes the whole list into a fresh YamlConfiguration, so a record no longer in the list also
     * disappears from the file.
     */
    public synchronized void saveSync() {
        File file = new File(plugin.getDataFolder(), "data.yml");
        File parent = file.getParentFile();
        // Creates the plugin data folder on the first save.
        if (parent != null && !parent.exists()) parent.mkdirs();
        YamlConfiguration yaml = new YamlConfiguration();
        for (PunishmentRecord r : records) {
            // Each record is stored under punishments.<caseId>; two records with the same case ID
            // share a path, and the one later in the list overwrites the earlier one's keys.
            String path = "punishments." + r.getCaseId();
            yaml.set(path + ".caseId", r.getCaseId());
            yaml.set(path + ".type", r.getType().name());
            // A null UUID is written as an empty string, which loadData reads back as null.
            yaml.set(path + ".playerUuid", r.getPlayerUuid() != null ? r.getPlayerUuid().toString() : "");
            yaml.set(path + ".playerName", r.getPlayerName());
            yaml.set(path + ".ipHash", r.getIpHash());
            yaml.set(path + ".regionCode", r.getRegionCode());
            yaml.set(path + ".regionName", r.getRegionName());
            yaml.set(path + ".reason", r.getReason());
            yaml.set(path + ".staffName", r.getStaffName());
            yaml.set(path + ".silent", r.isSilent());
            yaml.set(path + ".active", r.isActive());
            yaml.set(path + ".permanent", r.isPermanent());
            // Null optional values are skipped, so loadData's contains checks give null for them
            // again.
            if (r.getDurationSeconds() != null) yaml.set(path + ".durationSeconds", r.getDurationSeconds());
            yaml.set(path + ".createdAt", r.getCreatedAt());
            if (r.getExpiresAt() != null) yaml.set(path + ".expiresAt", r.getExpiresAt());
            if (r.getRevokedAt() != null) yaml.set(path + ".revokedAt", r.getRevokedAt());
            if (r.getRevokedBy() != null) yaml.set(path + ".revokedBy", r.getRevokedBy());
            if (r.getRevokeReason() != null) yaml.set(path + ".revokeReason", r.getRevokeReason());
        }
        try {
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("[DradevanBan] Could not save data.yml: " + e.getMessage());
        }
    }

    /**
     * Every change goes through this method rather than saveSync, so disk writes run off the game
     * thread: the async scheduler on Folia, an async Bukkit task otherwise.
     */
    public void saveAsync() {
        if (DradevanBan.isFolia()) {
            Bukkit.getAsyncScheduler().runNow(plugin, task -> saveSync());
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, this::saveSync);
        }
    }

    /**
     * Ignores a null name and a null or blank IP. The hash is cached at once and the region when
     * its lookup finishes, both under the lowercased name so later lookups ignore case.
     */
    public void trackPlayerConnection(String playerName, String rawIp) {
        if (playerName == null || rawIp == null || rawIp.isBlank()) return;
        String key = playerName.toLowerCase(Locale.ROOT);
        playerIpHashes.put(key, WebSyncClient.hashIp(rawIp));
        // The callback runs whenever the future completes, possibly on another thread. If the
        // future fails, thenAccept skips it and no region is cached.
        webSync.lookupRegionAsync(rawIp).thenAccept(geo -> playerRegions.put(key, geo));
    }

    /**
     * Null or unseen names get UN/Unknown, the same defaults that records use elsewhere.
     */
    public WebSyncClient.GeoResult getCachedRegion(String playerName) {
        if (playerName == null) return new WebSyncClient.GeoResult("UN", "Unknown");
        return playerRegions.getOrDefault(playerName.toLowerCase(Locale.ROOT),
                new WebSyncClient.GeoResult("UN", "Unknown"));
    }

    public String getCachedIpHash(String playerName) {
        if (playerName == null) return "";
        return playerIpHashes.getOrDefault(playerName.toLowerCase(Locale.ROOT), "");
    }

    /**
     * Finds the player's IP hash in the connection cache or, failing that, in the newest record
     * with a non-empty hash. It then collects every other name seen with that hash, first from the
     * cache (lowercased names), then from records (stored case).
     */
    public List<String> getKnownAlts(String playerName) {
        String hash = getCachedIpHash(playerName);
        if (hash.isEmpty()) {
            for (PunishmentRecord r : records) {
                if (r.getPlayerName().equalsIgnoreCase(playerName) && r.getIpHash() != null && !r.getIpHash().isEmpty()) {
                    hash = r.getIpHash();
                    break;
                }
            }
        }
        // With no hash known anywhere, there are no alts to report.
        if (hash.isEmpty()) return List.of();
        // Insertion order keeps cache matches before record matches and drops exact duplicate
        // names.
        Set<String> alts = new LinkedHashSet<>();
        for (Map.Entry<String, String> e : playerIpHashes.entrySet()) {
            if (hash.equals(e.getValue()) && !e.getKey().equalsIgnoreCase(playerName)) {
                alts.add(e.getKey());
            }
        }
        for (PunishmentRecord r : records) {
            if (hash.equals(r.getIpHash()) && !r.getPlayerName().equalsIgnoreCase(playerName)) {
                alts.add(r.getPlayerName());
            }
        }
        return new ArrayList<>(alts);
    }

    // ── Core punish ──────────────────────────────────────────────────────────

    /**
     * Creates and applies a punishment, and pushes it to the website when {@code pushToWeb} is set.
     *
     * @param forcedCaseId existing appeal case ID when re-routing a web action; null or blank = generate new
     */
    public PunishmentRecord punish(PunishmentType type, String targetName, UUID targetUuid,
                                   Long durationSeconds, String reason, String staffName,
                                   boolean silent, boolean pushToWeb, String forcedCaseId) {
        // A forced case ID is reused as given when a web action is applied, so the local and web
        // copies share one ID; otherwise a new one is generated from the server slug.
        String caseId = (forcedCaseId != null && !forcedCaseId.isBlank()) ? forcedCaseId : generateCaseId();
        // Only BAN, IPBAN and MUTE become permanent, and only with a null or non-positive
        // duration. A TEMPBAN with a null duration is therefore not permanent and also gets no
        // expiry.
        boolean permanent = (durationSeconds == null || durationSeconds <= 0)
                && (type == PunishmentType.BAN || type == PunishmentType.IPBAN || type == PunishmentType.MUTE);
        // Kicks and warnings act once and are stored inactive from the start, so ban and mute
        // lookups never count them.
        boolean active = type != PunishmentType.KICK && type != PunishmentType.WARN;
        long now = System.currentTimeMillis();
        // Example: a durationSeconds of 3600 at now = 1,000,000 gives expiresAt 1,000,000 +
        // 3,600,000 = 4,600,000 ms.
        Long expiresAt = (permanent || durationSeconds == null || durationSeconds <= 0)
                ? null : now + (durationSeconds * 1000L);

        // When only a name is given, the UUID comes from an exact online match first, then from
        // the server's offline-player cache, and that player's exact name casing is adopted. If
        // neither finds the player, the record keeps a null UUID and the name as given.
        if (targetUuid == null) {
            Player online = Bukkit.getPlayerExact(targetName);
            if (online != null) {
                targetUuid = online.getUniqueId();
                targetName = online.getName();
            } else {
                OfflinePlayer off = Bukkit.getOfflinePlayerIfCached(targetName);
                if (off != null) {
                    targetUuid = off.getUniqueId();
                    if (off.getName() != null) targetName = off.getName();
                }
            }
        }

        // Region and IP hash come from the connection cache under the possibly corrected name; a
        // player never seen gets UN/Unknown and an empty hash.
        WebSyncClient.GeoResult geo = getCachedRegion(targetName);
        String ipHash = getCachedIpHash(targetName);

        PunishmentRecord rec = new PunishmentRecord(
                caseId, type, targetUuid, targetName,
                ipHash, geo.code(), geo.name(),
                reason == null || reason.isBlank() ? "Rule Violation" : reason,
                staffName, silent, active, permanent, durationSeconds, now, expiresAt
        );
        // Inserting at the front keeps the list newest-first, which the lookups and the 250-record
        // full-sync batch rely on.
        records.add(0, rec);
        saveAsync();

        // The case ID is marked unsynced before the upload starts and cleared only on a confirmed
        // true. A failed upload, or an unconfigured client, therefore leaves the ID for a later
        // tick.
        if (pushToWeb) {
            if (webSync.isConfigured()) {
                unsyncedCaseIds.add(rec.getCaseId());
                webSync.pushPunishment(rec).thenAccept(ok -> {
                    if (Boolean.TRUE.equals(ok)) {
                        unsyncedCaseIds.remove(rec.getCaseId());
                    }
                });
            } else {
                unsyncedCaseIds.add(rec.getCaseId());
            }
        }

        // The record is stored first, so a kicked player who rejoins right away is already found
        // by getActiveBan.
        applyLiveEffect(rec);
        broadcastPunishment(rec);
        return rec;
    }

    /**
     * Finds the target by UUID, or by exact name when the UUID is null; offline players get no
     * live effect here. The effect runs on the player's own scheduler on Folia and on the main
     * thread otherwise, since kicks, titles and messages belong on the game thread.
     */
    private void applyLiveEffect(PunishmentRecord rec) {
        Player online = rec.getPlayerUuid() != null ? Bukkit.getPlayer(rec.getPlayerUuid())
                : Bukkit.getPlayerExact(rec.getPlayerName());
        if (online == null) return;

        Runnable effect = () -> {
            // The player may have left between scheduling and running, so online state is checked
            // again.
            if (!online.isOnline()) return;
            // Every ban type and KICK disconnect the player with the screen that
            // BanScreenFormatter builds for the record.
            if (rec.getType().isBan() || rec.getType() == PunishmentType.KICK) {
                online.kick(formatter.formatScreen(rec));
            } else if (rec.getType().isMute()) {
                online.sendMessage(formatter.formatMuteMessage(rec));
            } else if (rec.getType() == PunishmentType.WARN) {
                // The staff name and the reason are escaped, so MiniMessage tags inside them show
                // as plain text instead of formatting.
                online.sendMessage(TextUtil.parse("<#F59E0B><bold>WARNING</bold> <#64748B>» <#CBD5E1>You were warned by <#F8FAFC>"
                        + escapeTags(rec.getStaffName()) + " <#64748B>• <#F8FAFC>" + escapeTags(rec.getReason())));
            } else if (rec.getType() == PunishmentType.FREEZE) {
                // The freeze is registered only if the player is online when the effect runs; a
                // freeze record for an offline player stays active but is not in frozenPlayers.
                frozenPlayers.add(online.getUniqueId());
                online.showTitle(Title.title(
                        TextUtil.parse("<#22D3EE><bold>YOU ARE FROZEN</bold>"),
                        TextUtil.parse("<#F8FAFC>Do NOT log out! Follow staff instructions."),
                        Title.Times.times(Duration.ofMillis(200), Duration.ofSeconds(5), Duration.ofMillis(500))));
                online.sendMessage(TextUtil.parse("<#22D3EE><bold>SCREENSHARE</bold> <#64748B>» <#F8FAFC>You have been frozen by <#38BDF8>"
                        + escapeTags(rec.getStaffName()) + "<#F8FAFC>. Logging out will result in an automatic ban!"));
            }
        };

        if (DradevanBan.isFolia()) {
            // The null retired callback means nothing runs if the player entity is gone before the
            // task starts.
            online.getScheduler().run(plugin, t -> effect.run(), null);
        } else {
            Bukkit.getScheduler().runTask(plugin, effect);
        }
    }

    /**
     * Ends every currently active record whose case ID matches the target (with '#' removed,
     * ignoring case) or whose player name matches it and whose type passes the filter. A case-ID
     * match ignores the type filter. It returns how many local records changed, which may be 0
     * even when the web side is still told.
     */
    public int revoke(String targetOrCaseId, Set<PunishmentType> types, String staffName,
                      String reason, boolean pushToWeb) {
        int count = 0;
        long now = System.currentTimeMillis();
        for (PunishmentRecord r : records) {
            if (!r.isCurrentlyActive()) continue;
            // Example: "#AB-12F0C3" becomes "AB-12F0C3" and matches that case in any letter case.
            boolean matchCase = r.getCaseId().equalsIgnoreCase(targetOrCaseId.replace("#", ""));
            // A null or empty type set accepts every type for this player.
            boolean matchPlayer = r.getPlayerName().equalsIgnoreCase(targetOrCaseId)
                    && (types == null || types.isEmpty() || types.contains(r.getType()));
            if (!matchCase && !matchPlayer) continue;
            r.setActive(false);
            r.setRevokedAt(now);
            r.setRevokedBy(staffName);
            r.setRevokeReason(reason);
            count++;
            // Ending a freeze also releases the player from the live frozen set.
            if (r.getType() == PunishmentType.FREEZE && r.getPlayerUuid() != null) {
                frozenPlayers.remove(r.getPlayerUuid());
            }
        }
        // The file is saved only when at least one record changed.
        if (count > 0) saveAsync();

        if (pushToWeb) {
            // A null type set is sent to the web as the three ban types only, while an empty set
            // is sent as an empty list.
            List<String> typeNames = types == null ? List.of("BAN", "TEMPBAN", "IPBAN")
                    : types.stream().map(PunishmentType::name).toList();
            // A target containing '-' is sent as a case ID with '#' removed; anything else is sent
            // as a player name. Generated case IDs always contain a hyphen.
            boolean isCase = targetOrCaseId.contains("-");
            webSync.pushRevoke(isCase ? "" : targetOrCaseId,
                    isCase ? targetOrCaseId.replace("#", "") : "",
                    typeNames, staffName, reason);
        }
        return count;
    }

    public boolean isFrozen(UUID uuid) { return uuid != null && frozenPlayers.contains(uuid); }

    /**
     * The player is removed from the frozen set first, then revoke records who ended the freeze
     * and pushes it to the web. The message is sent even when no active freeze record existed.
     */
    public void unfreezePlayer(Player player, String staffName) {
        if (player == null) return;
        frozenPlayers.remove(player.getUniqueId());
        revoke(player.getName(), Set.of(PunishmentType.FREEZE), staffName, "Unfrozen", true);
        player.sendMessage(TextUtil.parse("<#10B981><bold>UNFROZEN</bold> <#64748B>» <#CBD5E1>You are no longer frozen. Thank you for cooperating!"));
    }

    /**
     * The return value of remove serves as the check: only a player who was really frozen is
     * handled, and a second call does nothing. When auto-ban is on, the tempban is issued as
     * "DradevanBan" with the configured duration and pushed to the web.
     */
    public void handleFrozenLogout(Player player) {
        if (!frozenPlayers.remove(player.getUniqueId())) return;
        if (freezeLogoutAutoBan) {
            punish(PunishmentType.TEMPBAN, player.getName(), player.getUniqueId(),
                    freezeLogoutDurationSec, "Logged out while frozen (ScreenShare)", "DradevanBan", false, true, null);
        }
    }

    // ── Lookups ────────────────────────────────────────────────────────────

    public PunishmentRecord getActiveBan(UUID uuid, String name, String ipHash) {
        // Returns the newest active ban matching the player. A UUID or name matches any ban type,
        // while the IP hash counts only for IPBAN records, and an empty hash never matches.
        for (PunishmentRecord r : records) {
            if (!r.getType().isBan() || !r.isCurrentlyActive()) continue;
            if (uuid != null && uuid.equals(r.getPlayerUuid())) return r;
            if (name != null && name.equalsIgnoreCase(r.getPlayerName())) return r;
            if (r.getType() == PunishmentType.IPBAN && ipHash != null && !ipHash.isEmpty() && ipHash.equals(r.getIpHash())) return r;
        }
        return null;
    }

    /**
     * Same newest-first scan as getActiveBan, restricted to mute types, with no IP matching.
     */
    public PunishmentRecord getActiveMute(UUID uuid, String name) {
        for (PunishmentRecord r : records) {
            if (!r.getType().isMute() || !r.isCurrentlyActive()) continue;
            if (uuid != null && uuid.equals(r.getPlayerUuid())) return r;
            if (name != null && name.equalsIgnoreCase(r.getPlayerName())) return r;
        }
        return null;
    }

    /**
     * Every record for the name, ignoring case, including inactive and revoked ones, newest first.
     */
    public List<PunishmentRecord> getHistory(String playerName) {
        List<PunishmentRecord> out = new ArrayList<>();
        for (PunishmentRecord r : records) {
            if (r.getPlayerName().equalsIgnoreCase(playerName)) out.add(r);
        }
        return out;
    }

    /**
     * Distinct names with at least one active record of the given types, newest first; a null or
     * empty set accepts every type.
     */
    public List<String> getActivePunishedNames(Set<PunishmentType> types) {
        Set<String> names = new LinkedHashSet<>();
        for (PunishmentRecord r : records) {
            if (!r.isCurrentlyActive()) continue;
            if (types == null || types.isEmpty() || types.contains(r.getType())) {
                names.add(r.getPlayerName());
            }
        }
        return new ArrayList<>(names);
    }

    /**
     * Counts the player's records of any state whose reason contains the keyword, ignoring case; a
     * blank keyword counts them all. Example: the keyword "x-ray" matches "X-Ray abuse" but not
     * "xray".
     */
    public int countPriorOffenses(String playerName, String reasonKeyword) {
        int c = 0;
        for (PunishmentRecord r : records) {
            if (!r.getPlayerName().equalsIgnoreCase(playerName)) continue;
            if (reasonKeyword == null || reasonKeyword.isBlank()
                    || r.getReason().toLowerCase(Locale.ROOT).contains(reasonKeyword.toLowerCase(Locale.ROOT))) {
                c++;
            }
        }
        return c;
    }

    // ── Web Sync ───────────────────────────────────────────────────────────

    /** Immediate sync tick that pushes a full batch of local records again. */
    public void forceFullSync() {
        // Clearing the flag makes the tick below send up to 250 of the newest records.
        initialFullSynced = false;
        runWebSyncTick();
    }

    /**
     * Does nothing until the client is configured. Acknowledgements are copied and then cleared,
     * so any queued while this request is in flight wait for the next tick; a failed request puts
     * its own back in the queue.
     */
    public void runWebSyncTick() {
        if (!webSync.isConfigured()) return;
        List<String> acks = new ArrayList<>(pendingAcks);
        pendingAcks.clear();
        boolean full = !initialFullSynced;

        List<PunishmentRecord> localToPush = new ArrayList<>();
        if (full) {
            // The full batch is the first 250 entries, which are the newest because inserts go to
            // the front.
            int limit = Math.min(records.size(), 250);
            for (int i = 0; i < limit; i++) localToPush.add(records.get(i));
        } else if (!unsyncedCaseIds.isEmpty()) {
            for (PunishmentRecord r : records) {
                if (unsyncedCaseIds.contains(r.getCaseId())) localToPush.add(r);
            }
        }

        webSync.sync(acks, full, localToPush).thenAccept(resp -> {
            // Only the presence of an "ok" key counts as success. A null or other response leaves
            // the full-sync flag and the unsynced IDs unchanged and requeues the acknowledgements,
            // so the next tick sends the same data again.
            if (resp == null || !resp.has("ok")) {
                pendingAcks.addAll(acks);
                return;
            }
            initialFullSynced = true;
            // Only the IDs in this batch are cleared; IDs added after the batch was built stay
            // pending.
            for (PunishmentRecord pushed : localToPush) {
                unsyncedCaseIds.remove(pushed.getCaseId());
            }

            // Plugin → web confirmation
            if (resp.has("importedLocal") && resp.get("importedLocal").getAsInt() > 0) {
                plugin.getLogger().info("[DradevanBan] Synced " + resp.get("importedLocal").getAsInt()
                        + " local punishment(s) to bansync.example.");
            }

            // Imported punishments are applied before actions, so a MODIFY or REVOKE in the same
            // response can target a record that was just imported.
            applySyncedSettings(resp);
            applySyncedTemplates(resp);
            applySyncedStaff(resp);
            applySyncedActivePunishments(resp);
            applyPendingActions(resp);
        });
    }

    /** Web → plugin confirmation: import active punishments from website. */
    private void applySyncedActivePunishments(JsonObject resp) {
        // Adds only punishments whose case ID is unknown locally, comparing case-insensitively;
        // existing records are never updated here. Entries without a case ID or a player name are
        // skipped.
        if (!resp.has("activePunishments") || !resp.get("activePunishments").isJsonArray()) return;
        boolean changed = false;
        Set<String> existingIds = new HashSet<>();
        for (PunishmentRecord r : records) existingIds.add(r.getCaseId().toUpperCase(Locale.ROOT));
        for (JsonElement el : resp.getAsJsonArray("activePunishments")) {
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            String cid = WebSyncClient.getStr(o, "case_id");
            // existingIds grows as records are added, so the same case ID repeated in one response
            // is imported only once.
            if (cid.isEmpty() || existingIds.contains(cid.toUpperCase(Locale.ROOT))) continue;
            PunishmentType type = PunishmentType.fromString(WebSyncClient.getStr(o, "type"));
            String uuidStr = WebSyncClient.getStr(o, "player_uuid");
            UUID uuid = uuidStr.isEmpty() ? null : parseUuidSafe(uuidStr);
            String playerName = WebSyncClient.getStr(o, "player_name");
            if (playerName.isEmpty()) continue;
            // The duration is null when the key is missing or holds JSON null.
            Long dur = o.has("duration_seconds") && !o.get("duration_seconds").isJsonNull()
                    ? o.get("duration_seconds").getAsLong() : null;
            long createdAt = System.currentTimeMillis();
            String createdStr = WebSyncClient.getStr(o, "created_at");
            if (!createdStr.isEmpty()) {
                // Dates are parsed as ISO-8601 instants; an unparseable creation date falls back
                // to now, and an unparseable expiry means no end time.
                try { createdAt = Instant.parse(createdStr).toEpochMilli(); } catch (Exception ignored) {}
            }
            Long expiresAt = null;
            String expStr = WebSyncClient.getStr(o, "expires_at");
            if (!expStr.isEmpty()) {
                try { expiresAt = Instant.parse(expStr).toEpochMilli(); } catch (Exception ignored) {}
            }
            // The defaults match loadData (UN, Unknown, Rule Violation), with "Web Staff" as the
            // staff name; unlike loadData, a missing active flag counts as true here.
            PunishmentRecord rec = new PunishmentRecord(
                    cid, type, uuid, playerName,
                    WebSyncClient.getStr(o, "ip_hash"),
                    WebSyncClient.getStr(o, "region_code").isEmpty() ? "UN" : WebSyncClient.getStr(o, "region_code"),
                    WebSyncClient.getStr(o, "region_name").isEmpty() ? "Unknown" : WebSyncClient.getStr(o, "region_name"),
                    WebSyncClient.getStr(o, "reason").isEmpty() ? "Rule Violation" : WebSyncClient.getStr(o, "reason"),
                    WebSyncClient.getStr(o, "staff_name").isEmpty() ? "Web Staff" : WebSyncClient.getStr(o, "staff_name"),
                    o.has("silent") && o.get("silent").getAsBoolean(),
                    !o.has("active") || o.get("active").getAsBoolean(),
                    o.has("permanent") && o.get("permanent").getAsBoolean(),
                    dur, createdAt, expiresAt);
            // An imported record goes to the front and is treated as newest even when its
            // createdAt is older.
            records.add(0, rec);
            existingIds.add(cid.toUpperCase(Locale.ROOT));
            changed = true;
        }
        if (changed) saveAsync();
    }

    /**
     * Only keys present in the response override current values, and missing keys keep them. These
     * are the same fields that loadConfig sets, so a later reload shows config.yml values until
     * the next tick.
     */
    private void applySyncedSettings(JsonObject resp) {
        if (resp.has("server") && resp.get("server").isJsonObject()) {
            String url = WebSyncClient.getStr(resp.getAsJsonObject("server"), "appeal_url");
            if (!url.isEmpty()) formatter.setAppealUrl(url);
        }
        if (!resp.has("settings") || !resp.get("settings").isJsonObject()) return;
        JsonObject s = resp.getAsJsonObject("settings");
        if (s.has("broadcastPunishments")) broadcastPunishments = s.get("broadcastPunishments").getAsBoolean();
        if (s.has("freezeLogoutAutoBan")) freezeLogoutAutoBan = s.get("freezeLogoutAutoBan").getAsBoolean();
        if (s.has("freezeLogoutDurationSeconds") && !s.get("freezeLogoutDurationSeconds").isJsonNull()) {
            freezeLogoutDurationSec = s.get("freezeLogoutDurationSeconds").getAsLong();
        }
        // A banScreens object replaces all five formatter screen settings together.
        if (s.has("banScreens") && s.get("banScreens").isJsonObject()) {
            JsonObject bs = s.getAsJsonObject("banScreens");
            formatter.setPermanentLines(WebSyncClient.getStrList(bs, "permanent"));
            formatter.setTemporaryLines(WebSyncClient.getStrList(bs, "temporary"));
            formatter.setIpBanLines(WebSyncClient.getStrList(bs, "ipban"));
            formatter.setKickLines(WebSyncClient.getStrList(bs, "kick"));
            formatter.setMuteChatFormat(WebSyncClient.getStr(bs, "muteChat"));
        }
    }

    /**
     * All-or-nothing: a missing or empty templates array keeps the current list, including the
     * built-in defaults.
     */
    private void applySyncedTemplates(JsonObject resp) {
        if (!resp.has("templates") || !resp.get("templates").isJsonArray()) return;
        JsonArray arr = resp.getAsJsonArray("templates");
        List<PunishTemplate> parsed = new ArrayList<>();
        for (JsonElement el : arr) {
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            List<PunishTemplate.EscalationStep> steps = new ArrayList<>();
            if (o.has("escalations") && o.get("escalations").isJsonArray()) {
                for (JsonElement se : o.getAsJsonArray("escalations")) {
                    if (!se.isJsonObject()) continue;
                    JsonObject so = se.getAsJsonObject();
                    Long dur = so.has("duration_seconds") && !so.get("duration_seconds").isJsonNull()
                            ? so.get("duration_seconds").getAsLong() : null;
                    // A step without "offense" takes its position among the steps accepted so far;
                    // for example, the third accepted step gets 3.
                    steps.add(new PunishTemplate.EscalationStep(
                            so.has("offense") ? so.get("offense").getAsInt() : steps.size() + 1,
                            PunishmentType.fromString(WebSyncClient.getStr(so, "type")),
                            dur,
                            WebSyncClient.getStr(so, "label")
                    ));
                }
            }
            Long defDur = o.has("default_duration_seconds") && !o.get("default_duration_seconds").isJsonNull()
                    ? o.get("default_duration_seconds").getAsLong() : null;
            parsed.add(new PunishTemplate(
                    WebSyncClient.getStr(o, "id"),
                    WebSyncClient.getStr(o, "name"),
                    WebSyncClient.getStr(o, "category"),
                    WebSyncClient.getStr(o, "description"),
                    WebSyncClient.getStr(o, "icon"),
                    PunishmentType.fromString(WebSyncClient.getStr(o, "punishment_type")),
                    defDur,
                    WebSyncClient.getStr(o, "reason"),
                    o.has("silent") && o.get("silent").getAsBoolean(),
                    steps
            ));
        }
        if (!parsed.isEmpty()) {
            templates.clear();
            templates.addAll(parsed);
        }
    }

    /**
     * Each action is executed, then its ID is queued for acknowledgement on the next tick, whether
     * or not it matched anything. Unknown action types are acknowledged without effect, and
     * actions without an ID are never acknowledged.
     */
    private void applyPendingActions(JsonObject resp) {
        if (!resp.has("actions") || !resp.get("actions").isJsonArray()) return;
        for (JsonElement el : resp.getAsJsonArray("actions")) {
            if (!el.isJsonObject()) continue;
            JsonObject act = el.getAsJsonObject();
            String id = WebSyncClient.getStr(act, "id");
            String actionType = WebSyncClient.getStr(act, "action_type");
            JsonObject p = act.has("payload") && act.get("payload").isJsonObject()
                    ? act.getAsJsonObject("payload") : new JsonObject();

            if ("PUNISH".equalsIgnoreCase(actionType)) {
                // The web's case ID is passed as forcedCaseId, and a blank one makes punish
                // generate a new ID. The null UUID makes punish resolve the player from the name.
                PunishmentType type = PunishmentType.fromString(WebSyncClient.getStr(p, "type"));
                String playerName = WebSyncClient.getStr(p, "playerName");
                String reason = WebSyncClient.getStr(p, "reason");
                String staffName = WebSyncClient.getStr(p, "staffName");
                String caseId = WebSyncClient.getStr(p, "caseId");
                boolean silent = p.has("silent") && p.get("silent").getAsBoolean();
                Long dur = p.has("durationSeconds") && !p.get("durationSeconds").isJsonNull()
                        ? p.get("durationSeconds").getAsLong() : null;
                // Re-route: must NOT push back to web (already exists) — only apply locally
                punish(type, playerName, null, dur, reason, staffName, silent, false, caseId);
            } else if ("REVOKE".equalsIgnoreCase(actionType)) {
                // The case ID is preferred; when it is blank, the player name is used with a null
                // type filter, so every active record for that player ends. pushToWeb is false
                // because the change came from the web.
                String caseId = WebSyncClient.getStr(p, "caseId");
                String playerName = WebSyncClient.getStr(p, "playerName");
                String staffName = WebSyncClient.getStr(p, "staffName");
                String reason = WebSyncClient.getStr(p, "reason");
                revoke(caseId.isEmpty() ? playerName : caseId, null, staffName, reason, false);
            } else if ("MODIFY".equalsIgnoreCase(actionType)) {
                // Edits only the first record with this case ID, ignoring case; an unknown ID
                // changes nothing but is still acknowledged.
                String caseId = WebSyncClient.getStr(p, "caseId");
                for (PunishmentRecord r : records) {
                    if (!r.getCaseId().equalsIgnoreCase(caseId)) continue;
                    String newReason = WebSyncClient.getStr(p, "reason");
                    if (!newReason.isEmpty()) r.setReason(newReason);
                    String newType = WebSyncClient.getStr(p, "type");
                    if (!newType.isEmpty()) r.setType(PunishmentType.fromString(newType));
                    // A missing permanent flag counts as false, so a MODIFY without it makes the
                    // record temporary.
                    boolean perm = p.has("permanent") && p.get("permanent").getAsBoolean();
                    r.setPermanent(perm);
                    // Making a record permanent clears its duration and expiry and turns TEMPBAN
                    // or TEMPMUTE into BAN or MUTE.
                    if (perm) {
                        r.setExpiresAt(null);
                        r.setDurationSeconds(null);
                        if (r.getType() == PunishmentType.TEMPBAN) r.setType(PunishmentType.BAN);
                        if (r.getType() == PunishmentType.TEMPMUTE) r.setType(PunishmentType.MUTE);
                    } else {
                        if (p.has("durationSeconds") && !p.get("durationSeconds").isJsonNull()) {
                            r.setDurationSeconds(p.get("durationSeconds").getAsLong());
                        }
                        // A parsed expiry also reactivates the record, so extending a lapsed
                        // tempban makes it active again. An unparseable expiry leaves both the
                        // expiry and the active flag unchanged.
                        if (p.has("expiresAt") && !p.get("expiresAt").isJsonNull()) {
                            try {
                                r.setExpiresAt(Instant.parse(p.get("expiresAt").getAsString()).toEpochMilli());
                                r.setActive(true);
                            } catch (Exception ignored) {}
                        }
                        // A non-permanent record turns BAN or MUTE into TEMPBAN or TEMPMUTE; IPBAN
                        // keeps its type.
                        if (r.getType() == PunishmentType.BAN) r.setType(PunishmentType.TEMPBAN);
                        if (r.getType() == PunishmentType.MUTE) r.setType(PunishmentType.TEMPMUTE);
                    }
                    saveAsync();
                    break;
                }
            }
            if (!id.isEmpty()) pendingAcks.add(id);
        }
    }

    // ── Staff Chat & Perms ─────────────────────────────────────────────────

    public boolean toggleStaffChat(UUID uuid) {
        // Returns the new state: removing an existing entry means chat was on and is now off.
        if (staffChatToggle.remove(uuid)) return false;
        staffChatToggle.add(uuid);
        return true;
    }

    public boolean isStaffChatToggled(UUID uuid) { return staffChatToggle.contains(uuid); }

    /**
     * Builds the new role map first, then drops usernames no longer listed and writes the rest. A
     * missing staff array leaves the roles as they were, while an empty array removes them all.
     */
    private void applySyncedStaff(JsonObject resp) {
        if (!resp.has("staff") || !resp.get("staff").isJsonArray()) return;
        Map<String, String> updated = new HashMap<>();
        for (JsonElement el : resp.getAsJsonArray("staff")) {
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            String username = WebSyncClient.getStr(o, "username").trim();
            String role = WebSyncClient.getStr(o, "role").trim().toLowerCase(Locale.ROOT);
            if (!username.isEmpty() && !role.isEmpty()) {
                updated.put(username.toLowerCase(Locale.ROOT), role);
            }
        }
        webStaffRoles.keySet().retainAll(updated.keySet());
        webStaffRoles.putAll(updated);
    }

    /**
     * Trims and lowercases the name to match the stored keys; unknown players get an empty role.
     */
    public String getWebStaffRole(String playerName) {
        if (playerName == null || playerName.isBlank()) return "";
        return webStaffRoles.getOrDefault(playerName.trim().toLowerCase(Locale.ROOT), "");
    }

    public int getWebStaffCount() { return webStaffRoles.size(); }

    /**
     * Acts only when the plugin is the DradevanBan main class.
     */
    public void reclaimCommands() {
        if (plugin instanceof DradevanBan mb) {
            mb.claimPrimaryCommands();
        }
    }

    /**
     * Resolves staff permissions: op, wildcard and explicit permission nodes take priority, then
     * the dashboard role synced from the website (owner/admin → full access).
     */
    public boolean hasPermission(CommandSender sender, String primary, String... aliases) {
        // Console and other non-player senders always pass, and so do ops. An explicit false on
        // the primary node denies access before wildcards and web roles are checked. After that
        // the order is wildcards or admin, then the primary node, then aliases, then the synced
        // web role.
        if (sender == null) return false;
        if (!(sender instanceof Player)) return true;
        if (sender.isOp()) return true;
        // isPermissionSet true together with hasPermission false means the node was explicitly set
        // to false.
        if (primary != null && !primary.isEmpty()
                && sender.isPermissionSet(primary)
                && !sender.hasPermission(primary)) {
            return false;
        }
        if (sender.hasPermission("*") || sender.hasPermission("minevexban.*")
                || sender.hasPermission("minevexban.admin")) {
            return true;
        }
        if (primary != null && !primary.isEmpty() && sender.hasPermission(primary)) {
            return true;
        }
        if (aliases != null) {
            for (String alias : aliases) {
                if (alias != null && !alias.isEmpty() && sender.hasPermission(alias)) {
                    return true;
                }
            }
        }
        // The fallback looks up the dashboard role by the sender's name, ignoring case.
        return hasWebStaffPermission(sender.getName(), primary, aliases);
    }

    /**
     * Owner and admin pass for any node, while moderator and helper pass only for their fixed node
     * lists. Any other role, or no role, fails.
     */
    private boolean hasWebStaffPermission(String playerName, String primary, String... aliases) {
        String role = getWebStaffRole(playerName);
        if (role.isEmpty()) return false;
        if (role.equals("owner") || role.equals("admin")) return true;
        if (roleAllowsNode(role, primary)) return true;
        if (aliases != null) {
            for (String alias : aliases) {
                if (roleAllowsNode(role, alias)) return true;
            }
        }
        return false;
    }

    /**
     * Nodes are compared exactly after lowercasing. Moderators have everything helpers have, plus
     * the ban, tempban, ipban, unban, unbanip and silent nodes.
     */
    private static boolean roleAllowsNode(String role, String node) {
        if (node == null || node.isEmpty()) return false;
        String n = node.toLowerCase(Locale.ROOT);
        if (role.equals("moderator")) {
            return n.equals("minevexban.punish") || n.equals("minevexban.ban")
                    || n.equals("minevexban.tempban") || n.equals("minevexban.ipban")
                    || n.equals("minevexban.unban") || n.equals("minevexban.unbanip")
                    || n.equals("minevexban.mute") || n.equals("minevexban.tempmute")
                    || n.equals("minevexban.unmute") || n.equals("minevexban.kick")
                    || n.equals("minevexban.warn") || n.equals("minevexban.unwarn")
                    || n.equals("minevexban.freeze") || n.equals("minevexban.unfreeze")
                    || n.equals("minevexban.history") || n.equals("minevexban.staffchat")
                    || n.equals("minevexban.notify") || n.equals("minevexban.silent")
                    || n.equals("minevexban.staff");
        }
        if (role.equals("helper")) {
            return n.equals("minevexban.punish") || n.equals("minevexban.mute")
                    || n.equals("minevexban.tempmute") || n.equals("minevexban.unmute")
                    || n.equals("minevexban.kick") || n.equals("minevexban.warn")
                    || n.equals("minevexban.unwarn") || n.equals("minevexban.freeze")
                    || n.equals("minevexban.unfreeze") || n.equals("minevexban.history")
                    || n.equals("minevexban.staffchat") || n.equals("minevexban.notify")
                    || n.equals("minevexban.staff");
        }
        return false;
    }

    /**
     * The sender name and the message are both escaped before parsing. Recipients are chosen
     * through hasPermission, so web-role staff receive it too, and the console always gets a copy.
     */
    public void sendStaffChat(String senderName, String message) {
        Component comp = TextUtil.parse("<#38BDF8><bold>SC</bold> <#64748B>» <#F8FAFC>" + escapeTags(senderName)
                + "<#64748B>: <#E2E8F0>" + escapeTags(message));
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (hasPermission(p, "minevexban.staffchat")) p.sendMessage(comp);
        }
        Bukkit.getConsoleSender().sendMessage(comp);
    }

    /**
     * Goes to everyone when the record is not silent and broadcasting is on; otherwise only
     * players with the notify permission get it. The console always gets a copy.
     */
    private void broadcastPunishment(PunishmentRecord rec) {
        Component msg = formatter.formatBroadcast(rec);
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!rec.isSilent() && broadcastPunishments) {
                p.sendMessage(msg);
            } else if (hasPermission(p, "minevexban.notify")) {
                p.sendMessage(msg);
            }
        }
        Bukkit.getConsoleSender().sendMessage(msg);
    }

    // ── Utilities ──────────────────────────────────────────────────────────

    public static Long parseDuration(String input) {
        if (input == null || input.isBlank()) return null;
        String lower = input.trim().toLowerCase(Locale.ROOT);
        if (lower.equals("perm") || lower.equals("permanent") || lower.equals("forever")) return null;
        Matcher m = DURATION_PART.matcher(lower);
        long total = 0L;
        boolean found = false;
        while (m.find()) {
            found = true;
            long val = Long.parseLong(m.group(1));
            switch (m.group(2).toLowerCase(Locale.ROOT)) {
                case "w" -> total += val * 604800L;
                case "d" -> total += val * 86400L;
                case "h" -> total += val * 3600L;
                case "m" -> total += val * 60L;
                case "s" -> total += val;
            }
        }
        // Because a zero total returns null, "0d" parses the same as a permanent duration.
        return found && total > 0 ? total : null;
    }

    /**
     * Stricter than parseDuration: pairs must follow each other with no spaces, and "forever" is
     * not accepted. So "1d12h" passes and "1d 12h" fails; "0s" passes even though parseDuration
     * returns null for it.
     */
    public static boolean looksLikeDuration(String token) {
        if (token == null) return false;
        String t = token.trim().toLowerCase(Locale.ROOT);
        return t.equals("perm") || t.equals("permanent") || t.matches("(\\d+[wdhms])+");
    }

    /**
     * The prefix is the first two alphanumeric characters of the slug in upper case, with "MV"
     * when fewer than two remain. The random part is zero-padded to six uppercase hex digits; for
     * example, the slug "myserver" gives IDs like "MY-00A3F1".
     */
    private String generateCaseId() {
        String prefix = serverSlug.replaceAll("[^a-zA-Z0-9]", "");
        prefix = prefix.length() >= 2 ? prefix.substring(0, 2).toUpperCase(Locale.ROOT) : "MV";
        return String.format("%s-%06X", prefix, RNG.nextInt(0xFFFFFF));
    }

    /**
     * Malformed text gives null instead of an exception.
     */
    private static UUID parseUuidSafe(String raw) {
        try { return UUID.fromString(raw); } catch (Exception e) { return null; }
    }

    /**
     * String.valueOf turns null into the text "null" before escaping.
     */
    private static String escapeTags(String text) {
        return MiniMessage.miniMessage().escapeTags(String.valueOf(text));
    }

    /**
     * Built-in templates used until a sync delivers a non-empty list; each escalation step is
     * numbered by offense count.
     */
    private void loadDefaultTemplates() {
        templates.add(new PunishTemplate("def-cheat", "Cheating / Hacked Client", "Combat & Hacks",
                "KillAura, Fly, Speed, or unfair combat clients.", "NETHERITE_SWORD",
                PunishmentType.TEMPBAN, 2592000L, "Unfair Advantage / Hacked Client", false,
                List.of(new PunishTemplate.EscalationStep(1, PunishmentType.TEMPBAN, 2592000L, "30d"),
                        new PunishTemplate.EscalationStep(2, PunishmentType.BAN, null, "Permanent"))));

        templates.add(new PunishTemplate("def-xray", "X-Ray / Cave Finder", "Mining & Exploits",
                "Using X-Ray resource packs, mods, or seed crackers.", "DIAMOND_ORE",
                PunishmentType.TEMPBAN, 604800L, "X-Ray / Unfair Mining Modification", false,
                List.of(new PunishTemplate.EscalationStep(1, PunishmentType.TEMPBAN, 604800L, "7d"),
                        new PunishTemplate.EscalationStep(2, PunishmentType.TEMPBAN, 2592000L, "30d"),
                        new PunishTemplate.EscalationStep(3, PunishmentType.BAN, null, "Permanent"))));

        templates.add(new PunishTemplate("def-dupe", "Duplication / Bug Abuse", "Exploits",
                "Exploiting server glitches or item duplication.", "TNT",
                PunishmentType.BAN, null, "Severe Bug Abuse / Duplication", false,
                List.of(new PunishTemplate.EscalationStep(1, PunishmentType.BAN, null, "Permanent"))));

        templates.add(new PunishTemplate("def-toxic", "Toxicity / Harassment", "Chat",
                "Severe toxicity, slurs, or targeted harassment.", "PAPER",
                PunishmentType.TEMPMUTE, 86400L, "Toxicity / Harassment in Chat", false,
                List.of(new PunishTemplate.EscalationStep(1, PunishmentType.TEMPMUTE, 3600L, "1h"),
                        new PunishTemplate.EscalationStep(2, PunishmentType.TEMPMUTE, 86400L, "1d"),
                        new PunishTemplate.EscalationStep(3, PunishmentType.TEMPMUTE, 604800L, "7d"))));

        templates.add(new PunishTemplate("def-spam", "Spam / Advertising", "Chat",
                "Flooding chat or advertising external servers.", "BOOK",
                PunishmentType.TEMPMUTE, 7200L, "Chat Spam / Advertising", false,
                List.of(new PunishTemplate.EscalationStep(1, PunishmentType.WARN, null, "Warn"),
                        new PunishTemplate.EscalationStep(2, PunishmentType.TEMPMUTE, 7200L, "2h"),
                        new PunishTemplate.EscalationStep(3, PunishmentType.TEMPMUTE, 86400L, "1d"))));
    }

    // ── Getters ────────────────────────────────────────────────────────────

    public BanScreenFormatter getFormatter() { return formatter; }
    public WebSyncClient getWebSync() { return webSync; }
    /**
     * Returns the live list itself, which a sync may replace at any time.
     */
    public List<PunishTemplate> getTemplates() { return templates; }
    public int getPollIntervalSeconds() { return pollIntervalSeconds; }
    public int getTotalRecords() { return records.size(); }
    /**
     * Counted at call time over all ban types, including IP bans, and expired records are left out
     * through isCurrentlyActive.
     */
    public long getActiveBansCount() {
        return records.stream().filter(r -> r.getType().isBan() && r.isCurrentlyActive()).count();
    }
}
