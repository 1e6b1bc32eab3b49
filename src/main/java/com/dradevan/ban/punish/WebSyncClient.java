/*
 * Talks to a central punishments web API and to public geolocation services, sending every request
 * through one shared HttpClient without blocking the caller. Call configure first: until it sets a
 * non-blank URL and key, the push and sync methods return at once with false, null or nothing.
 * Records become JSON through serializeRecord and are sent by postAsync, which adds bearer auth,
 * turns a non-2xx answer into a null result and stores the failure text in lastError. Region
 * lookups try up to three services one after another and cache successful answers per IP in
 * memory.
 */
package com.dradevan.ban.punish;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Central punishments API: push records, push revokes, bi-directional /sync,
 * and GeoIP country lookup for client IPs.
 */
public final class WebSyncClient {

    /**
     * Holds a two-letter upper-case country code and its display name; "UN"/"Unknown" stands for
     * any address that was not resolved.
     */
    public record GeoResult(String code, String name) {}

    private final JavaPlugin plugin;
    private final HttpClient  http;
    private final Gson        gson = new Gson();
    /**
     * Keyed by the sanitized IP. Nothing in this class removes entries, so the map grows by one
     * entry per distinct resolved address. It is concurrent because sendAsync callbacks write to
     * it from HTTP client threads.
     */
    private final Map<String, GeoResult> geoCache = new ConcurrentHashMap<>();

    /**
     * These settings are volatile because configure writes them while async callbacks may read
     * them.
     */
    private volatile boolean enabled;
    private volatile String  apiUrl;
    private volatile String  apiKey;
    private volatile boolean geoLookupEnabled;
    private volatile long lastSuccessSyncMs;
    /**
     * An empty string means no error has been recorded since the last successful sync; postAsync
     * and the failure handlers of push and sync overwrite it.
     */
    private volatile String lastError = "";

    public WebSyncClient(JavaPlugin plugin) {
        this.plugin = plugin;
        // The 6-second connect timeout applies to every request. Each request also sets its own
        // overall timeout: 4 seconds for geo lookups and 10 seconds for API calls.
        this.http   = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(6))
                .build();
    }

    public void configure(boolean enabled, String apiUrl, String apiKey, boolean geoLookupEnabled) {
        this.enabled = enabled && apiUrl != null && !apiUrl.isBlank()
                && apiKey != null && !apiKey.isBlank();
        this.apiUrl = apiUrl != null ? apiUrl.replaceAll("/+$", "") : "";
        this.apiKey = apiKey != null ? apiKey.trim() : "";
        this.geoLookupEnabled = geoLookupEnabled;
    }

    public boolean isConfigured() { return enabled; }

    public long getLastSuccessSyncMs() { return lastSuccessSyncMs; }

    public String getLastError() { return lastError; }

    /** SHA-256 hex of the trimmed client IP; falls back to the string hash code if hashing fails. */
    public static String hashIp(String ip) {
        // A null or blank IP gives an empty string, which serializeRecord treats as having no
        // hash.
        if (ip == null || ip.isBlank()) return "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(ip.trim().getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            // Each byte becomes two lowercase hex digits, so the 32-byte digest yields 64
            // characters.
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // This fallback is at most 8 hex digits, so callers must not assume a 64-character
            // value.
            return Integer.toHexString(ip.hashCode());
        }
    }

    /**
     * Resolves the country of a client IP via ipinfo.io, then ipwho.is, then api.country.is.
     * Private addresses and known tunnel/proxy providers resolve to UN/Unknown.
     */
    public CompletableFuture<GeoResult> lookupRegionAsync(String rawIp) {
        String ip = sanitizeIp(rawIp);
        // Answers "UN" without any network call when lookups are off, the sanitized IP is empty,
        // or the address is private, loopback or link-local; these answers are not cached.
        if (!geoLookupEnabled || ip.isEmpty() || isPrivateOrLocalIp(ip)) {
            return CompletableFuture.completedFuture(new GeoResult("UN", "Unknown"));
        }
        // The cache holds resolved countries and the "UN" answers caused by proxy detection.
        // Failed lookups are never stored, so they are retried on the next call.
        GeoResult cached = geoCache.get(ip);
        if (cached != null) return CompletableFuture.completedFuture(cached);

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create("https://ipinfo.io/" + ip + "/json"))
                .timeout(Duration.ofSeconds(4))
                .header("Accept", "application/json")
                .header("User-Agent", "DradevanBan/" + plugin.getPluginMeta().getVersion())
                .GET()
                .build();

        // thenCompose lets each stage return either a finished result or the next service's
        // future, so the services are queried strictly in sequence, never in parallel. A network
        // error anywhere in the chain ends in "UN" through the final exceptionally, and that
        // result is not cached.
        return http.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenCompose(res -> {
                    // A non-200 status, a parse error, or a country value that is not two
                    // characters falls through to the second service below.
                    if (res.statusCode() == 200) {
                        try {
                            JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                            String org = getStr(obj, "org");
                            // When the network owner is a tunnel or proxy provider, the reported
                            // country would be the provider's, so the result is cached as "UN" and
                            // the chain stops.
                            if (isTunnelOrProxyOrg(org)) {
                                GeoResult r = new GeoResult("UN", "Unknown");
                                geoCache.put(ip, r);
                                return CompletableFuture.completedFuture(r);
                            }

                            String code = getStr(obj, "country").toUpperCase(Locale.ROOT);
                            // Example: "de" becomes "DE", and the JDK's English locale data turns
                            // it into "Germany"; an empty display name falls back to the code
                            // itself.
                            if (code.length() == 2) {
                                String name = new Locale("", code).getDisplayCountry(Locale.ENGLISH);
                                GeoResult r = new GeoResult(code, name.isEmpty() ? code : name);
                                geoCache.put(ip, r);
                                return CompletableFuture.completedFuture(r);
                            }
                        } catch (Exception ignored) {}
                    }

                    // Fallback if ipinfo.io fails or returns no country
                    HttpRequest req2 = HttpRequest.newBuilder()
                            .uri(URI.create("https://ipwho.is/" + ip))
                            .timeout(Duration.ofSeconds(4))
                            .header("Accept", "application/json")
                            .GET()
                            .build();
                    // The second service checks both the isp and the org of the nested connection
                    // object against the proxy list before trusting the country.
                    return http.sendAsync(req2, HttpResponse.BodyHandlers.ofString()).thenCompose(res2 -> {
                        if (res2.statusCode() == 200) {
                            try {
                                JsonObject obj = JsonParser.parseString(res2.body()).getAsJsonObject();
                                // The success flag must be present and true; otherwise control
                                // falls through to the final service.
                                if (obj.has("success") && obj.get("success").getAsBoolean()) {
                                    if (obj.has("connection") && obj.get("connection").isJsonObject()) {
                                        JsonObject conn = obj.getAsJsonObject("connection");
                                        if (isTunnelOrProxyOrg(getStr(conn, "isp")) || isTunnelOrProxyOrg(getStr(conn, "org"))) {
                                            GeoResult r = new GeoResult("UN", "Unknown");
                                            geoCache.put(ip, r);
                                            return CompletableFuture.completedFuture(r);
                                        }
                                    }
                                    // Here the country name is taken as-is from the response, with
                                    // the code used when the name is empty.
                                    String code = getStr(obj, "country_code").toUpperCase(Locale.ROOT);
                                    String country = getStr(obj, "country");
                                    if (code.length() == 2) {
                                        GeoResult r = new GeoResult(code, country.isEmpty() ? code : country);
                                        geoCache.put(ip, r);
                                        return CompletableFuture.completedFuture(r);
                                    }
                                }
                            } catch (Exception ignored) {}
                        }

                        // Final fallback
                        HttpRequest req3 = HttpRequest.newBuilder()
                                .uri(URI.create("https://api.country.is/" + ip))
                                .timeout(Duration.ofSeconds(4))
                                .GET()
                                .build();
                        // The last stage uses thenApply and returns a GeoResult directly. No proxy
                        // check is made here, and only a valid two-letter code is cached.
                        return http.sendAsync(req3, HttpResponse.BodyHandlers.ofString()).thenApply(res3 -> {
                            if (res3.statusCode() == 200) {
                                try {
                                    JsonObject obj = JsonParser.parseString(res3.body()).getAsJsonObject();
                                    String code = getStr(obj, "country").toUpperCase(Locale.ROOT);
                                    if (code.length() == 2) {
                                        GeoResult r = new GeoResult(code, new Locale("", code).getDisplayCountry(Locale.ENGLISH));
                                        geoCache.put(ip, r);
                                        return r;
                                    }
                                } catch (Exception ignored) {}
                            }
                            // This answer is not cached, so the next lookup for the same IP
                            // queries the services again.
                            return new GeoResult("UN", "Unknown");
                        });
                    });
                })
                .exceptionally(ex -> new GeoResult("UN", "Unknown"));
    }

    /**
     * Case-insensitive substring match against a fixed list of tunnel and proxy provider names; a
     * null or blank value never counts as a proxy.
     */
    private static boolean isTunnelOrProxyOrg(String orgOrIsp) {
        if (orgOrIsp == null || orgOrIsp.isBlank()) return false;
        String low = orgOrIsp.toLowerCase(Locale.ROOT);
        return low.contains("playit")
                || low.contains("tcpshield")
                || low.contains("ngrok")
                || low.contains("cloudflare")
                || low.contains("tailscale")
                || low.contains("zerotier");
    }

    private static String sanitizeIp(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.startsWith("/")) s = s.substring(1);
        int pct = s.indexOf('%');
        // Drops an IPv6 zone suffix, so "fe80::1%eth0" becomes "fe80::1"; a '%' in the first
        // position is left alone because pct must be above 0.
        if (pct > 0) s = s.substring(0, pct);
        // Exactly one colon marks an IPv4 address with a port. IPv6 addresses contain several
        // colons and are kept whole.
        if (s.contains(":") && s.indexOf(':') == s.lastIndexOf(':')) {
            s = s.substring(0, s.indexOf(':'));
        }
        return s;
    }

    private static boolean isPrivateOrLocalIp(String ip) {
        // Loopback is matched in both the short and the expanded IPv6 form.
        if (ip.isEmpty() || ip.equalsIgnoreCase("localhost") || ip.equals("::1")
                || ip.equals("0:0:0:0:0:0:0:1")) return true;
        // Prefix checks cover 127/8, 10/8, 192.168/16, 0/8 and the 169.254/16 link-local range.
        if (ip.startsWith("127.") || ip.startsWith("10.") || ip.startsWith("192.168.")
                || ip.startsWith("0.") || ip.startsWith("169.254.")) return true;
        if (ip.startsWith("172.")) {
            String[] p = ip.split("\\.");
            if (p.length >= 2) {
                try {
                    int second = Integer.parseInt(p[1]);
                    if (second >= 16 && second <= 31) return true;
                } catch (NumberFormatException ignored) {}
            }
        }
        // The address is lowercased so that IPv6 link-local "fe80:" and unique-local "fc"/"fd"
        // prefixes match in either case.
        String low = ip.toLowerCase();
        return low.startsWith("fe80:") || low.startsWith("fc") || low.startsWith("fd");
    }

    /** Push a new punishment to the centralized API. */
    public CompletableFuture<Boolean> pushPunishment(PunishmentRecord rec) {
        // When disabled, returns false without logging or touching lastError.
        if (!enabled) return CompletableFuture.completedFuture(false);

        JsonObject body = serializeRecord(rec);

        // True only when the response exists and carries "ok": true. The null from a non-2xx
        // answer becomes false, while network or parse failures reach exceptionally and are
        // logged.
        return postAsync("/punish", body).thenApply(resp -> resp != null
                && resp.has("ok")
                && resp.get("ok").getAsBoolean()).exceptionally(ex -> {
            lastError = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
            plugin.getLogger().warning("[DradevanBan] Failed to push punishment #" + rec.getCaseId() + ": " + lastError);
            return false;
        });
    }

    /** Serialize a PunishmentRecord to a JsonObject with camelCase fields. */
    public static JsonObject serializeRecord(PunishmentRecord rec) {
        JsonObject body = new JsonObject();
        body.addProperty("caseId", rec.getCaseId());
        // The type is sent as the enum constant's name.
        body.addProperty("type",   rec.getType().name());
        if (rec.getPlayerUuid() != null) {
            body.addProperty("playerUuid", rec.getPlayerUuid().toString());
        }
        body.addProperty("playerName", rec.getPlayerName());
        // An empty hash, such as hashIp gives for a blank IP, is treated like null and omitted.
        if (rec.getIpHash() != null && !rec.getIpHash().isEmpty()) {
            // Only the IP hash is sent, never the plain client IP.
            body.addProperty("ipHash", rec.getIpHash());
        }
        body.addProperty("regionCode", rec.getRegionCode());
        body.addProperty("regionName", rec.getRegionName());
        body.addProperty("reason",     rec.getReason());
        body.addProperty("staffName",  rec.getStaffName());
        body.addProperty("silent",     rec.isSilent());
        body.addProperty("active",     rec.isActive());
        body.addProperty("permanent",  rec.isPermanent());
        // The optional timestamps and duration are omitted when null rather than sent.
        if (rec.getDurationSeconds() != null) {
            body.addProperty("durationSeconds", rec.getDurationSeconds());
        }
        body.addProperty("createdAt", rec.getCreatedAt());
        if (rec.getExpiresAt() != null) {
            body.addProperty("expiresAt", rec.getExpiresAt());
        }
        if (rec.getRevokedAt() != null) {
            body.addProperty("revokedAt", rec.getRevokedAt());
        }
        if (rec.getRevokedBy() != null && !rec.getRevokedBy().isEmpty()) {
            body.addProperty("revokedBy", rec.getRevokedBy());
        }
        if (rec.getRevokeReason() != null && !rec.getRevokeReason().isEmpty()) {
            body.addProperty("revokeReason", rec.getRevokeReason());
        }
        return body;
    }

    /** Push revocations to the centralized API. */
    public void pushRevoke(String playerName, String caseId, List<String> types, String staffName, String reason) {
        // Fire-and-forget: the response is never inspected, and only exceptional failures are
        // logged here.
        if (!enabled) return;

        JsonObject body = new JsonObject();
        if (playerName != null && !playerName.isEmpty()) {
            body.addProperty("playerName", playerName);
        }
        if (caseId != null && !caseId.isEmpty()) {
            body.addProperty("caseId", caseId);
        }
        // "types" is always present, as an empty array when no list is given.
        JsonArray arr = new JsonArray();
        if (types != null) {
            for (String t : types) arr.add(t);
        }
        body.add("types", arr);
        // Missing staff and reason fall back to "Console" and "Revoked in-game".
        body.addProperty("staffName", staffName != null ? staffName : "Console");
        body.addProperty("reason", reason != null ? reason : "Revoked in-game");

        postAsync("/revoke", body).exceptionally(ex -> {
            lastError = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
            plugin.getLogger().warning("[DradevanBan] Failed to push revoke: " + lastError);
            return null;
        });
    }

    /**
     * Synchronize with the centralized web API.
     * Posts server status, acknowledged IDs and up to 250 local records, and returns the API response.
     */
    public CompletableFuture<JsonObject> sync(List<String> ackIds, boolean fullSync, List<PunishmentRecord> localToPush) {
        // Disabled returns null, the same value a failed sync produces, so the result alone cannot
        // tell the two apart.
        if (!enabled) return CompletableFuture.completedFuture(null);

        JsonObject body = new JsonObject();
        body.addProperty("pluginVersion", plugin.getPluginMeta().getVersion());
        body.addProperty("onlinePlayers", Bukkit.getOnlinePlayers().size());
        // Throwable is caught so that a linkage error from a server without getTPS still reports
        // 20. A null or empty array sends no tps field at all.
        try {
            double[] tps = Bukkit.getTPS();
            if (tps != null && tps.length > 0) {
                // The one-minute value is capped at 20.
                body.addProperty("tps", Math.min(20.0, tps[0]));
            }
        } catch (Throwable ignored) {
            body.addProperty("tps", 20.0);
        }

        body.addProperty("fullSync", fullSync);

        // ackIds is left out entirely when null or empty.
        if (ackIds != null && !ackIds.isEmpty()) {
            JsonArray arr = new JsonArray();
            for (String id : ackIds) arr.add(id);
            body.add("ackIds", arr);
        }

        if (localToPush != null && !localToPush.isEmpty()) {
            JsonArray localArr = new JsonArray();
            // Only the first 250 records are sent: with 600 pending, indexes 0 to 249 go out and
            // the rest are not sent in this call.
            int limit = Math.min(localToPush.size(), 250);
            for (int i = 0; i < limit; i++) {
                localArr.add(serializeRecord(localToPush.get(i)));
            }
            body.add("localPunishments", localArr);
        }

        return postAsync("/sync", body).thenApply(resp -> {
            // Only a reply with "ok": true updates lastSuccessSyncMs and clears lastError. Any
            // other 2xx body is still returned to the caller unchanged.
            if (resp != null && resp.has("ok") && resp.get("ok").getAsBoolean()) {
                lastSuccessSyncMs = System.currentTimeMillis();
                lastError = "";
            }
            return resp;
        }).exceptionally(ex -> {
            lastError = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
            plugin.getLogger().warning("[DradevanBan] Sync failed: " + lastError);
            return null;
        });
    }

    private CompletableFuture<JsonObject> postAsync(String endpoint, JsonObject body) {
        // The key is sent as a bearer token, and the URL is the trimmed base plus the endpoint.
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(apiUrl + endpoint))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .header("User-Agent", "DradevanBan/" + plugin.getPluginMeta().getVersion())
                .header("Authorization", "Bearer " + apiKey)
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                .build();
        return http.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenApply(res -> {
            if (res.statusCode() >= 200 && res.statusCode() < 300) {
                // A 2xx body must be a JSON object. A parse failure completes the future
                // exceptionally and reaches the caller's exceptionally handler.
                return JsonParser.parseString(res.body()).getAsJsonObject();
            }
            // Whitespace is collapsed and the text cut to 160 characters, giving for example "HTTP
            // 401 — {"error":"bad key"}".
            String snippet = res.body() != null
                    ? res.body().replaceAll("\\s+", " ").trim()
                    : "";
            if (snippet.length() > 160) snippet = snippet.substring(0, 160);
            lastError = "HTTP " + res.statusCode() + (snippet.isEmpty() ? "" : " — " + snippet);
            plugin.getLogger().warning("[DradevanBan] API " + endpoint + " failed: " + lastError);
            return null;
        });
    }

    // JSON helpers; missing or null values yield empty results
    public static String getStr(JsonObject obj, String key) {
        // Returns "" for a null object, a missing key or a JSON null. getAsString throws on a
        // nested object or array, which the geo lookups catch.
        if (obj != null && obj.has(key) && !obj.get(key).isJsonNull()) {
            return obj.get(key).getAsString();
        }
        return "";
    }

    public static List<String> getStrList(JsonObject obj, String key) {
        List<String> out = new ArrayList<>();
        // A missing key or a non-array value gives an empty list; JSON null elements are skipped.
        if (obj != null && obj.has(key) && obj.get(key).isJsonArray()) {
            for (JsonElement el : obj.getAsJsonArray(key)) {
                if (!el.isJsonNull()) out.add(el.getAsString());
            }
        }
        return out;
    }
}
