/*
 * One short test for each job in shared/JOBS.md, run through the stand-in server's console the way
 * a server owner, staff and players would.
 */
package com.dradevan.ban;

import static com.dradevan.ban.ServerHarness.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts the plug-in in a ServerHarness on its own temporary plugins folder, types
 * console lines through run and checks the printed text with has or exact equality. Lines such as
 * join, op, perm, as, click, drag, chat, move and quit act for players, grant nodes, press menu
 * slots and raise events, so every check goes through the same commands and listeners a live
 * server uses. try-with-resources stops the server at the end of each block, which is also when
 * data.yml gets written.
 */
class JobsTest {

    /**
     * JUnit creates this folder for each test and deletes it afterwards; it serves as the plugins
     * directory, so the plug-in's data folder is plugins/DradevanBan.
     */
    @TempDir
    File plugins;

    @Test
    void startWritesConfigMigratesHeaderClaimsCommandsAndSavesOnStop() throws Exception {
        // An existing config.yml with an older header line is written before start, so start has a
        // file to migrate rather than copying the shipped one.
        File cfg = new File(plugins, "DradevanBan/config.yml");
        cfg.getParentFile().mkdirs();
        Files.writeString(cfg.toPath(), "# DradevanBan - Standalone DonutSMP-Style Punishment & Ban System\nsettings:\n  broadcast-punishments: true\n");
        try (ServerHarness h = new ServerHarness(plugins)) {
            assertTrue(h.output().contains("DradevanBan v1.0.0 enabled | Platform: Paper | Web Sync: Local Mode"));
            // Only the start of the file is compared, so the migration must leave the new header
            // as the very first line.
            assertTrue(Files.readString(cfg.toPath()).startsWith("# DradevanBan - Web-Connected Punishment & Ban Management System"));
            var known = h.server.getCommandMap().getKnownCommands();
            // Short labels and namespaced labels are both checked, so each command must be
            // registered under its bare name and under the plug-in prefix, aliases such as sc
            // included.
            for (String label : new String[] {"punish", "ban", "unwarn", "minevexban", "sc", "minevexban:sc", "minevexban:history"}) {
                assertTrue(known.containsKey(label), label);
            }
            // The ban gives the plug-in records to save, and data.yml is checked only after close,
            // which shows that stopping the server writes the data.
            h.run("ban Steve x");
        }
        assertTrue(new File(plugins, "DradevanBan/data.yml").exists());
        // A second harness on an empty folder shows that a missing config.yml is created on start.
        try (ServerHarness fresh = new ServerHarness(new File(plugins, "other"))) {
            assertTrue(new File(plugins, "other/DradevanBan/config.yml").exists());
        }
    }

    @Test
    void punishingCommandsRecordKickBroadcastAndSilence() throws Exception {
        try (ServerHarness h = new ServerHarness(plugins)) {
            // Steve gets an address so the ban has an IP hash to record, and only Staff holds the
            // notify node, so Viewer serves as an ordinary onlooker.
            h.run("join Steve 192.168.1.20", "join Viewer", "join Staff", "perm Staff minevexban.notify true");
            // 1d right after the name is read as a duration, so /ban makes a TEMPBAN here; the
            // open bracket is where the time left is printed.
            String ban = h.run("ban Steve 1d griefing");
            has(ban, "[Viewer] MINEVEXBAN » Steve was temporarily banned by CONSOLE (", ") • griefing");
            has(ban, "[Steve kicked] MINEVEXBAN NETWORK\n\nYOU ARE TEMPORARILY BANNED");
            // The case ID printed on the screen uses the prefix MY- under the shipped
            // configuration.
            has(ban, "Ban ID: #MY-");
            // With -s the muted player still gets the mute message, but the broadcast goes only to
            // notify holders and is tagged [Silent].
            String mute = h.run("mute Viewer 1h spam -s");
            has(mute, "[Viewer] MUTED » You are muted for spam (");
            has(mute, "[Staff] [Silent] MINEVEXBAN » Viewer was muted");
            // Viewer lacks the notify node, so a silent broadcast must never reach it.
            assertFalse(mute.contains("[Viewer] [Silent]"));
            String hist = h.run("history Steve", "history Viewer");
            // Both punishments carry a duration, so history shows them as the temporary types with
            // the time left in brackets.
            has(hist, "TEMPBAN (", "TEMPMUTE (");
        }
    }

    @Test
    void kickAndWarn() throws Exception {
        try (ServerHarness h = new ServerHarness(plugins)) {
            h.run("join Steve");
            has(h.run("warn Steve be nice"), "[Steve] WARNING » You were warned by CONSOLE • be nice");
            // With no reason the kick uses the default reason, and the -s that follows the name is
            // taken as the flag, not as the reason.
            String kick = h.run("kick Steve -s");
            has(kick, "[Steve kicked] MINEVEXBAN NETWORK\n\nYOU WERE KICKED FROM THE SERVER\n\nReason: Kicked by staff");
            has(kick, "[Silent] MINEVEXBAN » Steve was kicked by CONSOLE • Kicked by staff");
            // A kick leaves nothing that blocks login, so the player can rejoin at once.
            has(h.run("join Steve"), "Steve joined the game");
            String hist = h.run("history Steve");
            // Kicks and warns have no expiry, so history labels them Permanent.
            has(hist, "KICK (Permanent) Kicked by staff", "WARN (Permanent) be nice");
        }
    }

    @Test
    void revokesEndMatchingRecordsAndReplyWithCount() throws Exception {
        try (ServerHarness h = new ServerHarness(plugins)) {
            // Two ban-kind records and one mute on the same name: unban must end both bans and
            // leave the mute for unmute.
            h.run("ban Steve x", "tempban Steve 2h y", "mute Steve z");
            // The reply counts the records revoked, here 2 for the ban and the tempban; the words
            // after the name become the revoke reason.
            has(h.run("unban Steve appeal accepted"), "Successfully unbanned Steve (2 record(s) synced)");
            // With both bans already revoked, a second unban reports no match instead of a count
            // of 0.
            has(h.run("unban Steve"), "No active matching punishment found for Steve.");
            has(h.run("unmute Steve"), "Successfully unmuted Steve (1 record(s) synced)");
            // The join succeeds while the mute is still active, because a mute only blocks chat.
            has(h.run("join Steve"), "Steve joined the game");
        }
    }

    @Test
    void freezeBlocksMovementAndLogoutGivesTempban() throws Exception {
        try (ServerHarness h = new ServerHarness(plugins)) {
            h.run("join Bob");
            String freeze = h.run("freeze Bob");
            has(freeze, "[Bob title] YOU ARE FROZEN / Do NOT log out!");
            has(freeze, "[Bob] SCREENSHARE » You have been frozen by CONSOLE.");
            // move changes the player's position, which the listener cancels while the player is
            // frozen.
            has(h.run("move Bob"), "[Bob move cancelled]");
            has(h.run("unfreeze Bob"), "[Bob] UNFROZEN »");
            has(h.run("move Bob"), "[Bob move allowed]");
            // Quitting while frozen sends the player to handleFrozenLogout, which records a
            // tempban in the plug-in's own name, so the next join is refused.
            h.run("freeze Bob", "quit Bob");
            has(h.run("history Bob"), "TEMPBAN (", ") Logged out while frozen (ScreenShare) by DradevanBan");
            has(h.run("join Bob"), "[Bob refused]");
        }
    }

    @Test
    void punishMenuButtons() throws Exception {
        try (ServerHarness h = new ServerHarness(plugins)) {
            // Mod is op so it passes the /punish check, and Bob must be online for the freeze
            // button later.
            h.run("join Mod", "op Mod", "join Bob");
            String menu = h.run("as Mod /punish Bob");
            has(menu, "[Mod menu] MINEVEXBAN » Bob");
            has(menu, "10: Cheating / Hacked Client | Category: Combat & Hacks");
            // With 0 prior offenses the template's first escalation step applies, a 30-day
            // tempban.
            has(menu, "Prior Offenses: 0 | Next Action: TEMPBAN (30d)");
            // Drags and clicks on slots that are not buttons, such as the player head at 4, are
            // cancelled so no item can be taken out of the menu.
            has(h.run("drag Mod"), "[Mod drag cancelled]");
            has(h.run("click Mod 4"), "[Mod click 4 cancelled]");
            // The broadcast uses the template's reason text, which differs from the button name
            // shown at slot 10.
            has(h.run("click Mod 10"), "Bob was temporarily banned by Mod (", ") • Unfair Advantage / Hacked Client");
            h.run("as Mod /punish Bob");
            // Slot 49 toggles silent mode for this menu, and the next punishment from it uses that
            // setting.
            has(h.run("click Mod 49"), "49: Silent Mode: ON");
            String escalated = h.run("click Mod 10");
            // With one prior offense the same button escalates to a permanent ban, and silent mode
            // tags the broadcast.
            has(escalated, "[Silent] MINEVEXBAN » Bob was permanently banned by Mod");
            h.run("as Mod /punish Bob");
            has(h.run("click Mod 45"), "[Mod menu] HISTORY » Bob");
            // Slot 45 opened the history menu, where 49 leads back to /punish, which now counts
            // the tempban and the ban as 2 prior offenses.
            has(h.run("click Mod 49"), "Prior Offenses: 2 | Next Action: BAN (Permanent)");
            // Slot 51 revokes every active punishment of the target, here the two bans.
            has(h.run("click Mod 51"), "[Mod] Revoked 2 active punishment(s) for Bob.");
            // Bob can rejoin only because slot 51 lifted the bans, and he must be online for the
            // freeze button at 47.
            h.run("join Bob", "as Mod /punish Bob");
            has(h.run("click Mod 47"), "[Bob title] YOU ARE FROZEN");
            // Slot 53 closes the menu, so the next click finds no menu to act on.
            h.run("as Mod /punish Bob", "click Mod 53");
            has(h.run("click Mod 10"), "Mod has no menu open.");
        }
    }

    @Test
    void historyMenuForPlayersTextForConsole() throws Exception {
        try (ServerHarness h = new ServerHarness(plugins)) {
            // Bob never joins, so both punishments are made by name only, and the unmute leaves a
            // revoked record behind.
            h.run("join Mod", "op Mod", "ban Bob cheating", "mute Bob 1h spam", "unmute Bob");
            String text = h.run("history Bob");
            // The revoked mute stays in history and counts toward the total of 2.
            has(text, "History for Bob (2 records)");
            has(text, "TEMPMUTE (", "BAN (Permanent) cheating by CONSOLE");
            // A player asking for history gets a menu instead of text, showing each record's
            // status and who revoked it.
            String menu = h.run("as Mod /history Bob");
            has(menu, "[Mod menu] HISTORY » Bob");
            has(menu, "Status: Active", "Status: Revoked", "Revoked by CONSOLE");
            has(menu, "49: Back to /punish");
        }
    }

    @Test
    void staffChatToggleAndMessages() throws Exception {
        try (ServerHarness h = new ServerHarness(plugins)) {
            h.run("join Mod", "op Mod", "join Pleb");
            // /sc without text toggles staff chat mode for the player who runs it.
            has(h.run("as Mod /sc"), "[Mod] Staff Chat ENABLED.");
            String chat = h.run("chat Mod hi team");
            // The message reaches the staff player and the console, and Pleb, who has no staff
            // rights, must not receive it.
            has(chat, "[Mod] SC » Mod: hi team", "\nSC » Mod: hi team");
            assertFalse(chat.contains("[Pleb]"));
            // /staffchat is an alias that flips the same toggle back off.
            has(h.run("as Mod /staffchat"), "DISABLED");
            has(h.run("chat Mod hello"), "[Pleb] <Mod> hello");
            // Console has no toggle, so /sc with text sends it straight to staff under the name
            // CONSOLE.
            has(h.run("sc from console"), "[Mod] SC » CONSOLE: from console");
            has(h.run("staffchat"), "Usage: /sc <message>");
        }
    }

    @Test
    void adminCommand() throws Exception {
        try (ServerHarness h = new ServerHarness(plugins)) {
            h.run("join Mod", "ban Steve x");
            String status = h.run("minevexban");
            has(status, "Web Sync: Not configured");
            // Only the one active ban counts as active, while the total counts every record.
            has(status, "Active Bans: 1 | Total Records: 1");
            has(status, "/punish Templates: 5 | Synced Web Staff: 0");
            // The /ban label is reported as owned by this plug-in.
            has(status, "/ban Command Owner: DradevanBan:ban");
            String perms = h.run("minevexban perms Mod");
            // Mod joined without op or any node, so /ban is reported as not allowed.
            has(perms, "OP: NO | Web Staff Role: none", "Effective /ban: NO");
            has(h.run("minevexban reload"), "Reloaded config.yml, reclaimed primary commands");
            has(h.run("minevexban sync"), "Triggered full two-way sync");
            has(h.run("minevexban perms"), "Usage: /minevexban perms <online-player>");
        }
    }

    @Test
    void tabCompletion() throws Exception {
        try (ServerHarness h = new ServerHarness(plugins)) {
            h.run("join Steve", "join Sam", "join Pleb", "mute Sam 1h x");
            // Only online names starting with S are offered, so Pleb is left out.
            assertEquals("[tab] Steve, Sam\n", h.run("tab console ban S"));
            // After the player name comes the duration slot, filtered to the suggestions that
            // start with 1.
            assertEquals("[tab] 1h, 1d, 14d\n", h.run("tab console tempban Steve 1"));
            // unmute offers only players with an active mute, so Sam appears and Steve and Pleb do
            // not.
            assertEquals("[tab] Sam\n", h.run("tab console unmute "));
            assertEquals("[tab] status, sync\n", h.run("tab console minevexban s"));
            // kick has no duration slot, so nothing is offered after the name.
            assertEquals("[tab] \n", h.run("tab console kick Steve "));
            // Pleb lacks the ban permission, so the list is empty.
            assertEquals("[tab] \n", h.run("tab Pleb ban S"));
        }
    }

    @Test
    void permissionsForConsoleOpsDeniedAndPlainPlayers() throws Exception {
        try (ServerHarness h = new ServerHarness(plugins)) {
            h.run("join Op", "op Op", "join Pleb", "join Target");
            has(h.run("as Pleb /kick Target"), "[Pleb] [DradevanBan] Missing permission: minevexban.kick");
            h.run("perm Pleb minevexban.kick true");
            has(h.run("as Pleb /kick Target"), "[Target kicked]");
            // An op still kicks with the kick node set to false, so op status is checked before an
            // explicit denial.
            h.run("join Target", "perm Op minevexban.kick false");
            has(h.run("as Op /kick Target"), "[Target kicked]");
            has(h.run("kick Op"), "[Op kicked]");
        }
    }

    @Test
    void bansRefuseLoginAndMutesBlockChat() throws Exception {
        try (ServerHarness h = new ServerHarness(plugins)) {
            h.run("ban Ghost never seen");
            // The ban was made for Ghost, yet ghost is refused, so name matching ignores case.
            has(h.run("join ghost"), "[ghost refused] MINEVEXBAN NETWORK\n\nYOU ARE PERMANENTLY BANNED");
            h.run("join Steve 10.1.1.1", "ipban Steve alts");
            // A different name from the banned address is refused with the IP screen, because the
            // stored IP hash matches.
            has(h.run("join Alt 10.1.1.1"), "[Alt refused] MINEVEXBAN NETWORK\n\nYOUR IP ADDRESS IS BANNED");
            has(h.run("join Alt 10.1.1.2"), "Alt joined the game");
            h.run("join Bob", "mute Bob 1h spam");
            String chat = h.run("chat Bob hello");
            has(chat, "[Bob] MUTED » You are muted for spam");
            assertFalse(chat.contains("<Bob> hello"));
            // Alt's chat still reaches Bob, so the mute only silences Bob.
            has(h.run("chat Alt hello"), "[Bob] <Alt> hello");
        }
    }

    @Test
    void connectionTrackingShowsAltsOnTheMenuHead() throws Exception {
        try (ServerHarness h = new ServerHarness(plugins)) {
            // Main and Second join from the same address, and Mod from a different one.
            h.run("join Mod 10.9.9.9", "op Mod", "join Main 10.0.0.5", "join Second 10.0.0.5");
            String menu = h.run("as Mod /punish Main");
            // Known alts come from the shared address, with Second's name shown in lower case.
            has(menu, "4: Main | Region: Unknown (UN) | Total Punishments: 0 | Known Alts: second");
            h.run("ban Main x", "tempban Main 1h y");
            // After the bans, Main appears both in lower case and as written, and Second's own
            // total stays 0 because the bans are Main's.
            has(h.run("as Mod /punish Second"), "Total Punishments: 0 | Known Alts: main, Main");
        }
    }

    @Test
    void recordsSurviveRestart() throws Exception {
        try (ServerHarness h = new ServerHarness(plugins)) {
            // One active tempban with an address and one revoked mute, so active, expiry and
            // revoke fields must all survive the save.
            h.run("join Steve 192.168.1.20", "tempban Steve 1d griefing", "mute Bob x", "unmute Bob sorry");
            String before = h.run("history Steve", "history Bob");
            // restart stops the server, which writes data.yml, and loads the plug-in again on the
            // same folder.
            h.restart();
            // The time left shrinks during the restart, so the seconds before each closing bracket
            // are masked, e.g. "(23h 59m 58s)" becomes "(23h 59m s)".
            assertEquals(before.replaceAll("\\d+s\\)", "s)"), h.run("history Steve", "history Bob").replaceAll("\\d+s\\)", "s)"));
            has(h.run("join Steve 192.168.1.20"), "[Steve refused]");
            YamlConfiguration data = YamlConfiguration.loadConfiguration(new File(h.dataDir, "data.yml"));
            // Steve's case ID comes first in the combined output, so the search starts at Bob's
            // heading.
            String bob = ServerHarness.caseId(before.substring(before.indexOf("History for Bob")));
            assertEquals("sorry", data.getString("punishments." + bob + ".revokeReason"));
            // The default of true makes a missing key fail the check, not pass it.
            assertFalse(data.getBoolean("punishments." + bob + ".active", true));
        }
    }

    @Test
    void configKeysTakeEffectOnStartAndReload() throws Exception {
        // These values are written over the shipped config before start: broadcasts off, a server
        // slug, an appeal URL and a custom kick screen with placeholders.
        try (ServerHarness h = new ServerHarness(plugins, "settings.broadcast-punishments", false,
                "web-sync.server-slug", "ab-cd", "settings.appeal-url", "https://appeal.test/x",
                "ban-screens.kick", java.util.List.of("<red>OUT: {reason} #{case_id} {appeal_url}"))) {
            h.run("join Viewer", "join Staff", "perm Staff minevexban.notify true");
            String kick = h.run("kick Viewer spam");
            // With slug ab-cd the case ID starts with AB- and six hex digits, and each placeholder
            // is filled in the kick screen.
            assertTrue(kick.matches("(?s).*\\[Viewer kicked] OUT: spam #AB-[0-9A-F]{6} https://appeal.test/x.*"));
            has(kick, "[Staff] MINEVEXBAN » Viewer was kicked");
            // With broadcasts off, notify holders are still told, but Viewer is not.
            assertFalse(kick.contains("[Viewer] MINEVEXBAN"));
            File cfg = new File(h.dataDir, "config.yml");
            // The file is edited on disk before minevexban reload, so both changes must be read on
            // reload and not only on start.
            Files.writeString(cfg.toPath(), Files.readString(cfg.toPath()).replace("server-slug: ab-cd", "server-slug: x")
                    .replace("broadcast-punishments: false", "broadcast-punishments: true"));
            h.run("join Viewer", "minevexban reload");
            String warn = h.run("warn Staff x");
            has(warn, "[Viewer] MINEVEXBAN » Staff was warned");
            // After the reload with slug x, new case IDs use the MV- prefix.
            has(h.run("history Staff"), "#MV-");
        }
    }
}
