/*
 * The rules that the jobs rest on: durations, escalation, revoke matching, the permission order
 * and the usage lines for a missing argument.
 */
package com.dradevan.ban;

import static com.dradevan.ban.ServerHarness.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradevan.ban.punish.PunishTemplate;
import com.dradevan.ban.punish.PunishTemplate.EscalationStep;
import com.dradevan.ban.punish.PunishmentService;
import com.dradevan.ban.punish.PunishmentType;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The static rules are called directly on PunishmentService and on PunishTemplate objects built in
 * the test, while the rules that depend on stored records and permissions are checked through a
 * ServerHarness console on a temporary plugins folder.
 */
class RulesTest {

    @TempDir
    File plugins;

    @Test
    void durationsAreReadOnlyRightAfterTheTarget() throws Exception {
        // Units are summed: 604800 for 1w, 172800 for 2d, 10800 for 3h, 240 for 4m and 5 make
        // 788645.
        assertEquals(788645L, PunishmentService.parseDuration("1w2d3h4m5s"));
        // Unit letters are read in either case and a space between parts is accepted: 86400 +
        // 43200 = 129600.
        assertEquals(129600L, PunishmentService.parseDuration("1D 12h"));
        // perm, a zero amount and text without units all give null, which the commands treat as no
        // duration.
        assertNull(PunishmentService.parseDuration("perm"));
        assertNull(PunishmentService.parseDuration("0d"));
        assertNull(PunishmentService.parseDuration("soon"));
        // looksLikeDuration tests a single word, so "1d 12h" is rejected even though parseDuration
        // reads it, while PERM counts.
        assertTrue(PunishmentService.looksLikeDuration("1d12h"));
        assertTrue(PunishmentService.looksLikeDuration("PERM"));
        assertFalse(PunishmentService.looksLikeDuration("1d 12h"));
        assertFalse(PunishmentService.looksLikeDuration("forever"));
        try (ServerHarness h = new ServerHarness(plugins)) {
            // A duration is only read right after the target, so the 7d after "griefing" stays in
            // the reason, and 0d is taken as permanent.
            h.run("ban Steve griefing 7d", "mute Amy perm loud", "ban Zed 0d x", "tempban Kim 90061s y");
            has(h.run("history Steve"), "BAN (Permanent) griefing 7d");
            has(h.run("history Amy"), "MUTE (Permanent) loud");
            has(h.run("history Zed"), "BAN (Permanent) x");
            // 90061s is 1d 1h 1m 1s, but the last second may have run out by now, so the check
            // stops at the minutes.
            has(h.run("history Kim"), "TEMPBAN (1d 1h 1m");
            // tempban needs a valid duration, and the failed command records nothing, as the later
            // history shows.
            has(h.run("tempban Bob soon x"), "Invalid duration. Examples: 1h, 1d, 7d, 30d");
            has(h.run("history Bob"), "(0 records)");
        }
    }

    @Test
    void escalationPicksTheStepForTheNextOffense() {
        // The step is picked from the offense count: 0 gives step 1 (1h), 1 gives step 2 (1d), and
        // any count past the last step, such as 5, stays on the last step.
        PunishTemplate t = new PunishTemplate("id", "Name", null, null, "not-an-item", null, 3600L, null, false,
                List.of(new EscalationStep(1, PunishmentType.TEMPBAN, 3600L, "1h"),
                        new EscalationStep(2, PunishmentType.TEMPBAN, 86400L, "1d"),
                        new EscalationStep(3, PunishmentType.BAN, null, "Permanent")));
        assertEquals(3600L, t.resolveForOffense(0).getDurationSeconds());
        assertEquals(86400L, t.resolveForOffense(1).getDurationSeconds());
        assertEquals(PunishmentType.BAN, t.resolveForOffense(5).getType());
        // Without steps the template falls back to its base duration, 7200 seconds labelled 2h, as
        // a TEMPBAN for any offense count.
        PunishTemplate bare = new PunishTemplate("id", "Name", null, null, null, null, 7200L, null, false, null);
        assertEquals("2h", bare.resolveForOffense(3).getLabel());
        assertEquals(PunishmentType.TEMPBAN, bare.resolveForOffense(3).getType());
    }

    @Test
    void revokeMatchesCaseIdsWithHashOrNamesWithTheTypeFilter() throws Exception {
        try (ServerHarness h = new ServerHarness(plugins)) {
            h.run("ban Steve x");
            String ban = ServerHarness.caseId(h.run("history Steve"));
            h.run("mute Steve y");
            // By name, unban only touches ban kinds, so the mute stays active.
            has(h.run("unban Steve"), "Successfully unbanned Steve (1 record(s) synced)");
            // The case ID is read with # and in lower case, but the ban behind it is already
            // revoked, so nothing matches.
            has(h.run("unmute #" + ban.toLowerCase()), "No active matching punishment found");
            h.run("ban Steve again");
            String again = ServerHarness.caseId(h.run("history Steve"));
            // A case ID revokes the record whatever its type, so unmute ends this ban, Steve can
            // join and the mute still blocks chat.
            has(h.run("unmute #" + again.toLowerCase()), "Successfully unmuted #" + again.toLowerCase() + " (1 record(s) synced)");
            has(h.run("join Steve"), "Steve joined the game");
            has(h.run("chat Steve hi"), "[Steve] MUTED »");
            has(h.run("unmute Steve"), "(1 record(s) synced)");
        }
    }

    @Test
    void permissionOrderDenyBeforeWildcardThenNodesAndFallbacks() throws Exception {
        try (ServerHarness h = new ServerHarness(plugins)) {
            // Wild holds the wildcard with kick denied, while Banner, Helper and Admin each hold
            // one wider node.
            h.run("join Wild", "perm Wild minevexban.* true", "perm Wild minevexban.kick false",
                    "join Banner", "perm Banner minevexban.ban true",
                    "join Helper", "perm Helper minevexban.staff true",
                    "join Admin", "perm Admin minevexban.admin true", "join X");
            // The explicit denial beats the wildcard.
            has(h.run("as Wild /kick X"), "[Wild] [DradevanBan] Missing permission: minevexban.kick");
            has(h.run("as Wild /warn X"), "[X] WARNING");
            // The ban node also covers tempban, and an offline name can be punished.
            has(h.run("as Banner /tempban Nobody 1h"), "Nobody was temporarily banned by Banner");
            has(h.run("as Banner /mute X"), "Missing permission: minevexban.mute");
            // The staff node allows history but not unban.
            has(h.run("as Helper /history X"), "[Helper menu] HISTORY » X");
            has(h.run("as Helper /unban X"), "Missing permission: minevexban.unban");
            has(h.run("as Admin /minevexban"), "[Admin] MINEVEXBAN STATUS");
        }
    }

    @Test
    void missingArgumentsGiveTheUsageLine() throws Exception {
        try (ServerHarness h = new ServerHarness(plugins)) {
            has(h.run("ban"), "Usage: /ban <player> [duration] [reason] [-s]");
            has(h.run("tempmute"), "Usage: /tempmute <player> <duration> [reason] [-s]");
            has(h.run("warn"), "Usage: /warn <player> [reason] [-s]");
            // unmute prints the same usage line as unban.
            has(h.run("unmute"), "Usage: /unban <player|caseId> [reason]");
            has(h.run("freeze"), "Usage: /freeze <player>");
            has(h.run("freeze Nobody"), "Player Nobody is not online.");
            has(h.run("history"), "Usage: /history <player>");
            // Console cannot open the menu, so it is pointed to the direct commands.
            has(h.run("punish Bob"), "Use /ban, /tempban, /mute, /kick, or /warn from console.");
            // A lone -s is taken as the silent flag, leaving no player, and the command prints
            // nothing.
            assertEquals("", h.run("ban -s"));
        }
    }
}
