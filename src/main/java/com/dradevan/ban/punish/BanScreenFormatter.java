/*
 * Turns a PunishmentRecord into Adventure components for the disconnect screen, the mute chat
 * notice and the staff broadcast. Each message is a template string with tag markup and {name}
 * placeholders. The placeholders are filled in from the record and the appeal URL, and the result
 * is parsed by TextUtil.parse. Setters let configured templates replace the built-in defaults.
 */
package com.dradevan.ban.punish;

import com.dradevan.ban.util.TextUtil;

import java.util.List;

import net.kyori.adventure.text.Component;

public final class BanScreenFormatter {

    /**
     * Default templates; each list is one line of the screen and is joined with newlines before
     * parsing.
     */
    private List<String> permanentLines = List.of(
            "<gradient:#8B5CF6:#38BDF8><bold>MINEVEXBAN NETWORK</bold></gradient>",
            "",
            "<#FF5555><bold>YOU ARE PERMANENTLY BANNED</bold>",
            "",
            "<#94A3B8>Reason: <#F8FAFC>{reason}",
            "<#94A3B8>Staff: <#F8FAFC>{staff}",
            "<#94A3B8>Ban ID: <#FBBF24>#{case_id}",
            "",
            "<#64748B>Think this was a mistake? Submit an appeal at:",
            "<#38BDF8><underlined>{appeal_url}</underlined>"
    );

    private List<String> temporaryLines = List.of(
            "<gradient:#8B5CF6:#38BDF8><bold>MINEVEXBAN NETWORK</bold></gradient>",
            "",
            "<#FF6B6B><bold>YOU ARE TEMPORARILY BANNED</bold>",
            "",
            "<#94A3B8>Reason: <#F8FAFC>{reason}",
            "<#94A3B8>Expires In: <#FBBF24><bold>{remaining}</bold>",
            "<#94A3B8>Staff: <#F8FAFC>{staff}",
            "<#94A3B8>Ban ID: <#FBBF24>#{case_id}",
            "",
            "<#64748B>Appeal this punishment at:",
            "<#38BDF8><underlined>{appeal_url}</underlined>"
    );

    private List<String> ipBanLines = List.of(
            "<gradient:#EF4444:#DC2626><bold>MINEVEXBAN NETWORK</bold></gradient>",
            "",
            "<#EF4444><bold>YOUR IP ADDRESS IS BANNED</bold>",
            "",
            "<#94A3B8>Reason: <#F8FAFC>{reason}",
            "<#94A3B8>Duration: <#FBBF24>{remaining}",
            "<#94A3B8>Ban ID: <#FBBF24>#{case_id}",
            "",
            "<#64748B>Appeal at: <#38BDF8><underlined>{appeal_url}</underlined>"
    );

    private List<String> kickLines = List.of(
            "<gradient:#F59E0B:#EF4444><bold>MINEVEXBAN NETWORK</bold></gradient>",
            "",
            "<#FBBF24><bold>YOU WERE KICKED FROM THE SERVER</bold>",
            "",
            "<#94A3B8>Reason: <#F8FAFC>{reason}",
            "<#94A3B8>Staff: <#F8FAFC>{staff}"
    );

    private String muteChatFormat = "<#FF5555><bold>MUTED</bold> <#64748B>» <#CBD5E1>You are muted for <#F8FAFC>{reason} <#64748B>(<#FBBF24>{remaining}<#64748B>)";
    private String appealUrl = "https://appeal.example/bans";

    /**
     * Null, empty or blank values are ignored, so a missing config key keeps the current template
     * rather than producing an empty screen; the given list is stored as passed.
     */
    public void setPermanentLines(List<String> lines) { if (lines != null && !lines.isEmpty()) this.permanentLines = lines; }
    public void setTemporaryLines(List<String> lines) { if (lines != null && !lines.isEmpty()) this.temporaryLines = lines; }
    public void setIpBanLines(List<String> lines) { if (lines != null && !lines.isEmpty()) this.ipBanLines = lines; }
    public void setKickLines(List<String> lines) { if (lines != null && !lines.isEmpty()) this.kickLines = lines; }
    public void setMuteChatFormat(String fmt) { if (fmt != null && !fmt.isBlank()) this.muteChatFormat = fmt; }
    public void setAppealUrl(String url) { if (url != null && !url.isBlank()) this.appealUrl = url; }

    public Component formatScreen(PunishmentRecord record) {
        List<String> template;
        // Type is checked before expiry, so an IP ban always uses the IP screen, even when it is
        // permanent.
        if (record.getType() == PunishmentType.KICK) {
            template = kickLines;
        } else if (record.getType() == PunishmentType.IPBAN) {
            template = ipBanLines;
        } else if (record.isPermanent() || record.getExpiresAt() == null) {
            template = permanentLines;
        } else {
            template = temporaryLines;
        }
        // The lines are joined before placeholders are applied, so a single replace covers every
        // line.
        String joined = String.join("\n", template);
        return TextUtil.parse(applyPlaceholders(joined, record));
    }

    public Component formatMuteMessage(PunishmentRecord record) {
        return TextUtil.parse(applyPlaceholders(muteChatFormat, record));
    }

    public Component formatBroadcast(PunishmentRecord record) {
        // The silent tag is only a visible prefix; whether the broadcast is sent, and to whom, is
        // up to the caller.
        String silentTag = record.isSilent() ? "<#64748B>[Silent] " : "";
        // The switch has no default, so it must list every PunishmentType; adding a constant
        // without a case here stops compilation.
        String actionWord = switch (record.getType()) {
            case BAN -> "<#FF5555>permanently banned";
            case TEMPBAN -> "<#FF6B6B>temporarily banned";
            case IPBAN -> "<#EF4444>IP-banned";
            case MUTE -> "<#F59E0B>permanently muted";
            case TEMPMUTE -> "<#FBBF24>muted";
            case KICK -> "<#38BDF8>kicked";
            case WARN -> "<#A78BFA>warned";
            case FREEZE -> "<#22D3EE>froze";
        };
        // Kicks, warns and freezes have no duration, so the remaining-time suffix is left out; for
        // example, a temp mute ends with "(<remaining>)" and a kick does not.
        String dur = record.getType() == PunishmentType.KICK || record.getType() == PunishmentType.WARN || record.getType() == PunishmentType.FREEZE
                ? "" : " <#64748B>(<#FBBF24>" + record.getFormattedRemaining() + "<#64748B>)";
        return TextUtil.parse(silentTag + "<gradient:#8B5CF6:#38BDF8><bold>MINEVEXBAN</bold></gradient> <#64748B>» <#F8FAFC>"
                + record.getPlayerName() + " <#CBD5E1>was " + actionWord + " <#CBD5E1>by <#F8FAFC>"
                + record.getStaffName() + dur + " <#64748B>• <#CBD5E1>" + record.getReason());
    }

    /**
     * The replacements run in order on the growing string, so a value that contains a later token
     * is itself replaced. For example, a reason of "abuse {staff}" becomes "abuse Mod" when the
     * staff name is Mod. If any getter returns null, String.replace throws NullPointerException.
     */
    private String applyPlaceholders(String raw, PunishmentRecord r) {
        return raw
                .replace("{player}", r.getPlayerName())
                .replace("{reason}", r.getReason())
                .replace("{staff}", r.getStaffName())
                .replace("{case_id}", r.getCaseId())
                .replace("{remaining}", r.getFormattedRemaining())
                .replace("{appeal_url}", appealUrl);
    }
}
