/*
 * Two-way web sync against the stand-in web panel: pushes, the periodic sync, web roles, imported
 * punishments and templates, PUNISH, MODIFY and REVOKE actions, acknowledgements across a failed
 * sync, and a refused api-key.
 */
package com.dradevan.ban;

import static com.dradevan.ban.ServerHarness.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.WebPanel;

/**
 * Each test writes panel.json into the temporary plugins folder, starts the panel on it, and
 * points a server harness at the panel; the tests then rewrite panel.json and run "minevexban
 * sync" to change what the next sync receives.
 */
class WebSyncTest {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards; it serves as the
     * harness's plugins folder and also holds panel.json.
     */
    @TempDir
    File plugins;
    /**
     * Set by start and replaced in the acknowledgement test, so stopPanel stops whichever panel is
     * current.
     */
    private WebPanel panel;
    private Path panelFile;

    /**
     * The panel always expects "key"; passing any other key makes it refuse the harness, as the
     * last test does. Port 0 lets the panel pick a free port, which getPort then reads for the
     * api-url.
     */
    private ServerHarness start(String panelJson, String key) throws Exception {
        panelFile = plugins.toPath().resolve("panel.json");
        Files.writeString(panelFile, panelJson);
        panel = new WebPanel(0, "key", panelFile);
        return new ServerHarness(plugins, "web-sync.api-url", "http://127.0.0.1:" + panel.getPort(),
                "web-sync.api-key", key, "web-sync.poll-interval-seconds", 5);
    }

    /**
     * Builds a panel body with a single action; payload is pasted in raw, so it must already be
     * valid JSON, and id and type are not escaped.
     */
    private static String action(String id, String type, String payload) {
        return "{\"actions\": [{\"id\": \"" + id + "\", \"action_type\": \"" + type + "\", \"payload\": " + payload + "}]}";
    }

    /**
     * Relies on start having run, since panel is null until then.
     */
    @AfterEach
    void stopPanel() {
        panel.stop();
    }

    @Test
    void syncPushesRecordsAndAppliesThePanelsState() throws Exception {
        try (ServerHarness h = start("""
                {"server": {"appeal_url": "https://appeal.test/web"},
                 "staff": [{"username": "Mod", "role": "moderator"}, {"username": "Helper", "role": "helper"}],
                 "templates": [{"id": "t1", "name": "Griefing", "category": "World", "icon": "TNT", "punishment_type": "TEMPBAN",
                                "reason": "Griefing", "escalations": [{"type": "TEMPBAN", "duration_seconds": 259200}]}],
                 "punishments": [{"case_id": "WB-000002", "type": "BAN", "player_name": "Carol", "permanent": true}],
                 "actions": [{"id": "a1", "action_type": "PUNISH", "payload": {"type": "TEMPBAN", "playerName": "Alice",
                              "reason": "Ban evasion", "staffName": "WebAdmin", "caseId": "WB-00A001", "durationSeconds": 86400}}]}
                """, "key")) {
            has(h.run("minevexban"), "Web Sync: Connected");
            // The periodic tick, the first 2 seconds after start, brings the panel's state.
            has(h.runUntil("history Alice", "#WB-00A001"), "#WB-00A001 TEMPBAN (", "Ban evasion by WebAdmin");
            // Mod and Helper join so their web staff roles take effect; Bob is only a target.
            h.run("join Mod", "join Helper", "join Bob");
            has(h.run("minevexban perms Mod"), "Web Staff Role: moderator", "Effective /ban: YES");
            // The helper role grants /punish and /kick but not /ban, /tempban or /unban, yet the
            // /mute on the next line still goes through.
            has(h.run("minevexban perms Helper"), "Effective /ban: NO | /tempban: NO | /punish: YES", "/kick: YES | /unban: NO");
            has(h.run("as Helper /mute Bob 1h x"), "Bob was muted by Helper");
            // Carol's imported permanent BAN refuses her login, and the refusal screen carries the
            // panel's appeal_url.
            has(h.run("join Carol"), "[Carol refused]", "Ban ID: #WB-000002", "https://appeal.test/web");
            // Template t1 shows in slot 10 of the punish menu; its escalation of 259200 seconds (3
            // × 86400) is shown as 3d.
            has(h.run("as Mod /punish Bob"), "10: Griefing | Category: World", "Next Action: TEMPBAN (3d)");

            // "7d" makes a TEMPBAN that is pushed to the panel; waitFor polls until the panel
            // holds the case id read from the history output.
            String id = ServerHarness.caseId(h.run("ban Steve 7d x", "history Steve"));
            ServerHarness.waitFor(() -> panel.get(id) != null);
            assertEquals("TEMPBAN", panel.get(id).get("type").getAsString());
            h.run("unban Steve");
            // The unban is pushed too and flips the record's active flag to false.
            ServerHarness.waitFor(() -> !panel.get(id).get("active").getAsBoolean());
            assertFalse(panel.get(id).get("active").getAsBoolean());

            // A second action arrives only after the first was acknowledged, so it is not applied twice.
            Files.writeString(panelFile, action("a2", "PUNISH", "{\"type\": \"WARN\", \"playerName\": \"Dave\", \"caseId\": \"WB-00A002\"}"));
            h.run("minevexban sync");
            has(h.runUntil("history Dave", "#WB-00A002"), "WARN");
            // Alice still has exactly one record, so a1 was not applied a second time.
            has(h.run("history Alice"), "(1 records)");
        }
    }

    @Test
    void modifyAndRevokeActionsEditTheRecord() throws Exception {
        try (ServerHarness h = start("{}", "key")) {
            String id = ServerHarness.caseId(h.run("ban Steve 1d x", "history Steve"));
            // Changing a temporary ban to permanent turns it into a BAN with the new reason.
            Files.writeString(panelFile, action("m1", "MODIFY", "{\"caseId\": \"" + id + "\", \"permanent\": true, \"reason\": \"changed\"}"));
            h.run("minevexban sync");
            has(h.runUntil("history Steve", "changed"), "BAN (Permanent) changed");
            // 7200 seconds is 2h, but some time passes before the history runs, so the remaining
            // time reads "1h 59m"; the reason "changed" stays from m1.
            Files.writeString(panelFile, action("m2", "MODIFY", "{\"caseId\": \"" + id + "\", \"permanent\": false, \"durationSeconds\": 7200, \"expiresAt\": \""
                    + Instant.now().plusSeconds(7200) + "\"}"));
            h.run("minevexban sync");
            has(h.runUntil("history Steve", "TEMPBAN (1h 59m"), "changed by CONSOLE");
            // REVOKE finds the ban by player name, so no case id is needed for Steve to join
            // again.
            Files.writeString(panelFile, action("r1", "REVOKE", "{\"playerName\": \"Steve\", \"staffName\": \"Web\", \"reason\": \"appeal\"}"));
            h.run("minevexban sync");
            has(h.runUntil("join Steve", "Steve joined the game"), "Steve joined the game");
        }
    }

    @Test
    void acknowledgementsQueuedBeforeAFailedSyncGoWithTheNext() throws Exception {
        // Kept as a string so the restarted panel can serve a1 again and a copy can become a2.
        String a1 = "{\"id\": \"a1\", \"action_type\": \"PUNISH\", \"payload\": {\"type\": \"WARN\", \"playerName\": \"Dave\", \"caseId\": \"WB-00A002\"}}";
        try (ServerHarness h = start("{\"actions\": [" + a1 + "]}", "key")) {
            h.runUntil("history Dave", "#WB-00A002");
            // Saved so the restarted panel listens on the same URL the harness was given.
            int port = panel.getPort();
            panel.stop();
            h.run("minevexban sync");
            h.runUntil("minevexban", "Last Sync Error");
            // The panel is back and still holds a1; Erin's record after it shows the reply was applied.
            Files.writeString(panelFile, "{\"actions\": [" + a1 + ", " + a1.replace("a1", "a2").replace("Dave", "Erin").replace("A002", "A003") + "]}");
            panel = new WebPanel(port, "key", panelFile);
            h.run("minevexban sync");
            h.runUntil("history Erin", "#WB-00A003");
            // Dave still has one record although the panel served a1 again, so a1's
            // acknowledgement went out with the later sync.
            has(h.run("history Dave"), "(1 records)");
        }
    }

    @Test
    void aRefusedKeyShowsAsTheLastSyncError() throws Exception {
        try (ServerHarness h = start("{}", "wrong")) {
            h.run("minevexban sync");
            // The panel's 401 status and JSON error body are both shown in the status output.
            has(h.runUntil("minevexban", "Last Sync Error"), "Last Sync Error: HTTP 401 — {\"error\":\"invalid api key\"}");
        }
    }
}
