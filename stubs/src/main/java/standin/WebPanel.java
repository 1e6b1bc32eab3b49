/*
 * Stand-in for the punishments web panel (not the real website). It answers the plug-in's POST
 * /punish, /revoke and /sync under web-sync.api-url, checks the bearer api-key, and keeps the
 * punishments in memory by case ID. What staff would set on the website comes from a JSON panel
 * file, read again on every /sync: "server", "settings", "templates" and "staff" are passed on as
 * they are, "punishments" (snake_case) are stored the first time they are seen, and "actions" are
 * sent on every sync until the plug-in acknowledges their id. One line is printed per request.
 *
 * Usage: java standin.WebPanel <port> <api-key> <panel.json>
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class WebPanel {

    /** Upper-case case ID → the punishment in the snake_case form that /sync sends. */
    private final Map<String, JsonObject> punishments = new LinkedHashMap<>();
    private final Set<String> ackedActions = new HashSet<>();
    private final HttpServer http;
    private final String apiKey;
    private final Path panelFile;

    public WebPanel(int port, String apiKey, Path panelFile) throws IOException {
        this.apiKey = apiKey;
        this.panelFile = panelFile;
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        WebPanel panel = new WebPanel(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
        System.out.println("Web panel stand-in on http://127.0.0.1:" + panel.getPort() + " with " + args[2]);
    }

    public int getPort() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** The stored punishment with this case ID, or null. */
    public synchronized JsonObject get(String caseId) {
        return punishments.get(caseId.toUpperCase(Locale.ROOT));
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/'));
        int status = 200;
        JsonObject reply;
        if (!("Bearer " + apiKey).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            reply = error("invalid api key");
            log(endpoint + " refused: wrong api key");
        } else {
            JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            switch (endpoint) {
                case "/punish" -> reply = punish(body);
                case "/revoke" -> reply = revoke(body);
                case "/sync" -> reply = sync(body);
                default -> {
                    status = 404;
                    reply = error("no such endpoint");
                }
            }
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private JsonObject punish(JsonObject body) {
        JsonObject rec = store(body);
        log("/punish stored " + str(rec, "case_id") + " (" + str(rec, "type") + " " + str(rec, "player_name") + ")");
        return ok();
    }

    /** Ends the active punishments with the case ID, or else the player's of the listed types. */
    private JsonObject revoke(JsonObject body) {
        String caseId = str(body, "caseId");
        String player = str(body, "playerName");
        Set<String> types = new HashSet<>();
        if (body.has("types")) body.getAsJsonArray("types").forEach(t -> types.add(t.getAsString()));
        List<String> ended = new ArrayList<>();
        for (JsonObject p : punishments.values()) {
            boolean match = !caseId.isEmpty() ? caseId.equalsIgnoreCase(str(p, "case_id"))
                    : player.equalsIgnoreCase(str(p, "player_name")) && types.contains(str(p, "type"));
            if (!match || !isActive(p)) continue;
            p.addProperty("active", false);
            p.addProperty("revoked_at", Instant.now().toString());
            p.addProperty("revoked_by", str(body, "staffName"));
            p.addProperty("revoke_reason", str(body, "reason"));
            ended.add(str(p, "case_id"));
        }
        log("/revoke ended " + ended);
        return ok();
    }

    private JsonObject sync(JsonObject body) throws IOException {
        JsonObject panel = Files.exists(panelFile)
                ? JsonParser.parseString(Files.readString(panelFile)).getAsJsonObject() : new JsonObject();
        int stored = 0;
        int imported = 0;
        if (body.has("localPunishments")) {
            for (JsonElement el : body.getAsJsonArray("localPunishments")) {
                if (get(str(el.getAsJsonObject(), "caseId")) == null) imported++;
                store(el.getAsJsonObject());
                stored++;
            }
        }
        List<String> acks = new ArrayList<>();
        if (body.has("ackIds")) body.getAsJsonArray("ackIds").forEach(id -> acks.add(id.getAsString()));
        ackedActions.addAll(acks);
        if (panel.has("punishments")) {
            for (JsonElement el : panel.getAsJsonArray("punishments")) {
                punishments.putIfAbsent(str(el.getAsJsonObject(), "case_id").toUpperCase(Locale.ROOT), el.getAsJsonObject().deepCopy());
            }
        }
        JsonObject reply = ok();
        reply.addProperty("importedLocal", imported);
        JsonArray active = new JsonArray();
        punishments.values().stream().filter(WebPanel::isActive).forEach(active::add);
        reply.add("activePunishments", active);
        JsonArray actions = new JsonArray();
        if (panel.has("actions")) {
            for (JsonElement el : panel.getAsJsonArray("actions")) {
                if (!ackedActions.contains(str(el.getAsJsonObject(), "id"))) actions.add(el);
            }
        }
        reply.add("actions", actions);
        for (String key : List.of("server", "settings", "templates", "staff")) {
            if (panel.has(key)) reply.add(key, panel.get(key));
        }
        log("/sync stored " + stored + " (" + imported + " new), acknowledged " + acks + ", sent "
                + active.size() + " active punishment(s) and " + actions.size() + " action(s)");
        return reply;
    }

    /**
     * Keeps a record sent in the plug-in's camelCase form as snake_case, with the epoch-ms times
     * (createdAt, expiresAt, revokedAt) as ISO-8601 instants.
     */
    private JsonObject store(JsonObject camel) {
        JsonObject rec = new JsonObject();
        for (Map.Entry<String, JsonElement> e : camel.entrySet()) {
            String key = e.getKey().replaceAll("([A-Z])", "_$1").toLowerCase(Locale.ROOT);
            JsonElement v = e.getValue();
            if (key.endsWith("_at") && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
                rec.addProperty(key, Instant.ofEpochMilli(v.getAsLong()).toString());
            } else {
                rec.add(key, v);
            }
        }
        punishments.put(str(rec, "case_id").toUpperCase(Locale.ROOT), rec);
        return rec;
    }

    private static boolean isActive(JsonObject p) {
        return !p.has("active") || p.get("active").getAsBoolean();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static void log(String line) {
        System.out.println("[panel] POST " + line);
    }
}
