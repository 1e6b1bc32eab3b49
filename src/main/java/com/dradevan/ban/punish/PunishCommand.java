/*
 * Routes the plugin's moderation commands to a PunishmentService and a PunishGui, and supplies tab
 * completion for them. Both onCommand and onTabComplete lowercase the registered command name and
 * first pass it through hasCommandPermission, so one permission map controls both execution and
 * suggestions. The punishing commands strip a -s silence flag, then take a target, an optional
 * duration and a reason from the remaining tokens and hand them to service.punish. The revoking
 * commands pass a set of punishment types to service.revoke. Player senders get GUI menus for
 * /punish and /history, console gets text output, and the admin command reloads, syncs or prints
 * status and permission reports.
 */
package com.dradevan.ban.punish;

import com.dradevan.ban.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Registered as both executor and tab completer. Every branch returns true, so Bukkit never falls
 * back to printing the command's own usage string.
 */
public final class PunishCommand implements CommandExecutor, TabCompleter {

    /**
     * Suggested only as the second argument of ban, tempban, ipban, mute and tempmute, and
     * narrowed by prefix, so typing "1" yields 1h, 1d and 14d.
     */
    private static final List<String> DURATION_SUGGESTIONS = List.of(
            "1h", "6h", "1d", "3d", "7d", "14d", "30d", "perm"
    );

    private final PunishmentService service;
    private final PunishGui gui;

    /**
     * Both collaborators are held for the life of the executor and shared by every command branch.
     */
    public PunishCommand(final PunishmentService service, final PunishGui gui) {
        this.service = service;
        this.gui = gui;
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] args) {
        // The registered name is used rather than the typed label, so any alias reaches the same
        // branch and permission check as its base command.
        final String cmd = command.getName().toLowerCase(Locale.ROOT);
        // Used only to name a node in the denial message. The real check may accept a fallback
        // node: tempban passes on minevexban.ban even though the message names minevexban.tempban.
        final String requiredPerm = primaryPermissionFor(cmd);
        if (!hasCommandPermission(sender, cmd)) {
            sender.sendMessage(TextUtil.parse("<#FF5555>[DradevanBan] Missing permission: <#F8FAFC>" + requiredPerm + " <#94A3B8>(or minevexban.* / synced web staff)"));
            return true;
        }

        // An unknown name falls to default and returns true silently. hasCommandPermission also
        // allows it, so nothing is checked or sent.
        return switch (cmd) {
            case "punish" -> handlePunishGui(sender, args);
            case "ban" -> handlePunishArgs(sender, PunishmentType.BAN, args, false);
            case "tempban" -> handlePunishArgs(sender, PunishmentType.TEMPBAN, args, true);
            case "ipban" -> handlePunishArgs(sender, PunishmentType.IPBAN, args, false);
            case "mute" -> handlePunishArgs(sender, PunishmentType.MUTE, args, false);
            case "tempmute" -> handlePunishArgs(sender, PunishmentType.TEMPMUTE, args, true);
            case "kick" -> handleSimplePunish(sender, PunishmentType.KICK, args, "Kicked by staff");
            case "warn" -> handleSimplePunish(sender, PunishmentType.WARN, args, "Rule Violation");
            case "unban" -> handleRevoke(sender, args, EnumSet.of(PunishmentType.BAN, PunishmentType.TEMPBAN, PunishmentType.IPBAN), "unbanned");
            case "unbanip" -> handleRevoke(sender, args, EnumSet.of(PunishmentType.IPBAN), "IP-unbanned");
            case "unmute" -> handleRevoke(sender, args, EnumSet.of(PunishmentType.MUTE, PunishmentType.TEMPMUTE), "unmuted");
            case "unwarn" -> handleRevoke(sender, args, EnumSet.of(PunishmentType.WARN), "unwarned");
            case "freeze" -> handleFreeze(sender, args, true);
            case "unfreeze" -> handleFreeze(sender, args, false);
            case "history" -> handleHistory(sender, args);
            case "staffchat" -> handleStaffChat(sender, args);
            case "minevexban" -> handleAdmin(sender, args);
            default -> true;
        };
    }

    private boolean handlePunishGui(final CommandSender sender, final String[] args) {
        if (!(sender instanceof Player staff)) {
            sender.sendMessage(TextUtil.parse("<#FF5555>Use /ban, /tempban, /mute, /kick, or /warn from console."));
            return true;
        }
        if (args.length < 1) {
            staff.sendMessage(TextUtil.parse("<#F59E0B>Usage: <#F8FAFC>/punish <player> [-s]"));
            return true;
        }
        // The flag is read only in the second position, so "/punish Steve x -s" opens a non-silent
        // menu.
        boolean silent = args.length >= 2 && args[1].equalsIgnoreCase("-s");
        gui.openPunishMenu(staff, args[0], silent);
        return true;
    }

    private boolean handlePunishArgs(final CommandSender sender, final PunishmentType baseType, final String[] args, final boolean requireDuration) {
        if (args.length < 1) {
            // The usage text is built from the enum name, e.g. TEMPBAN gives "/tempban <player>
            // <duration> [reason] [-s]".
            sender.sendMessage(TextUtil.parse("<#F59E0B>Usage: <#F8FAFC>/" + baseType.name().toLowerCase(Locale.ROOT) +
                    " <player> " + (requireDuration ? "<duration> " : "[duration] ") + "[reason] [-s]"));
            return true;
        }

        // Copied into an ArrayList because Arrays.asList is fixed-size, and the flag and leading
        // tokens are removed from this list.
        final List<String> tokens = new ArrayList<>(Arrays.asList(args));
        // removeIf drops every -s anywhere in the arguments, case-insensitively, and returns
        // whether at least one was removed.
        boolean silent = tokens.removeIf(t -> t.equalsIgnoreCase("-s"));

        // Reached when every argument was -s. It returns without sending a message.
        if (tokens.isEmpty()) return true;
        final String target = tokens.remove(0);
        Long durationSec = null;
        PunishmentType finalType = baseType;

        // Only the token right after the target is tested as a duration, so "/ban Steve griefing
        // 7d" keeps 7d as part of the reason.
        if (!tokens.isEmpty() && PunishmentService.looksLikeDuration(tokens.get(0))) {
            // A parsed duration upgrades a plain ban or mute to its temporary type, so "/ban Steve
            // 7d" becomes TEMPBAN with the seconds from parseDuration. The token is consumed even
            // when parsing returns null, and in that case the base type is kept.
            durationSec = PunishmentService.parseDuration(tokens.remove(0));
            if (durationSec != null && baseType == PunishmentType.BAN) finalType = PunishmentType.TEMPBAN;
            if (durationSec != null && baseType == PunishmentType.MUTE) finalType = PunishmentType.TEMPMUTE;
        } else if (requireDuration) {
            sender.sendMessage(TextUtil.parse("<#FF5555>Invalid duration. Examples: <#F8FAFC>1h, 1d, 7d, 30d"));
            return true;
        }

        // Falls back to "Rule Violation" when nothing is left after the target and duration
        // tokens.
        final String reason = tokens.isEmpty() ? "Rule Violation" : String.join(" ", tokens);
        // Only a name is passed here, with a null UUID. The freeze path, by contrast, supplies the
        // online player's UUID.
        service.punish(finalType, target, null, durationSec, reason, sender.getName(), silent, true, null);
        return true;
    }

    /**
     * Uses the same token handling as handlePunishArgs but parses no duration, so kick and warn
     * always pass a null duration and use the caller's default reason.
     */
    private boolean handleSimplePunish(final CommandSender sender, final PunishmentType type, final String[] args, final String defaultReason) {
        if (args.length < 1) {
            sender.sendMessage(TextUtil.parse("<#F59E0B>Usage: <#F8FAFC>/" + type.name().toLowerCase(Locale.ROOT) + " <player> [reason] [-s]"));
            return true;
        }
        final List<String> tokens = new ArrayList<>(Arrays.asList(args));
        boolean silent = tokens.removeIf(t -> t.equalsIgnoreCase("-s"));
        if (tokens.isEmpty()) return true;
        final String target = tokens.remove(0);
        final String reason = tokens.isEmpty() ? defaultReason : String.join(" ", tokens);
        service.punish(type, target, null, null, reason, sender.getName(), silent, true, null);
        return true;
    }

    /**
     * The target is passed on exactly as typed. The usage text offers either a player name or a
     * case id.
     */
    private boolean handleRevoke(final CommandSender sender, final String[] args, final Set<PunishmentType> types, final String verb) {
        if (args.length < 1) {
            sender.sendMessage(TextUtil.parse("<#F59E0B>Usage: <#F8FAFC>/unban <player|caseId> [reason]"));
            return true;
        }
        final String target = args[0];
        // Without a reason, one naming the sender is built, e.g. a sender named Staff gives
        // "Revoked by Staff".
        final String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "Revoked by " + sender.getName();
        // The returned count decides the reply: zero gives the no-match message, and any higher
        // value is shown as the number of synced records. The verb argument changes only the
        // success wording.
        final int count = service.revoke(target, types, sender.getName(), reason, true);
        sender.sendMessage(TextUtil.parse(count > 0 
                ? "<#10B981>Successfully " + verb + " <#F8FAFC>" + target + " <#64748B>(" + count + " record(s) synced)" 
                : "<#F59E0B>No active matching punishment found for <#F8FAFC>" + target + "<#F59E0B>."));
        return true;
    }

    private boolean handleFreeze(final CommandSender sender, final String[] args, final boolean freeze) {
        if (args.length < 1) {
            sender.sendMessage(TextUtil.parse("<#F59E0B>Usage: <#F8FAFC>/" + (freeze ? "freeze" : "unfreeze") + " <player>"));
            return true;
        }
        // getPlayerExact needs the full name of an online player, so offline targets are rejected
        // with a not-online message.
        final Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(TextUtil.parse("<#FF5555>Player <#F8FAFC>" + args[0] + " <#FF5555>is not online."));
            return true;
        }

        // A freeze is recorded as a FREEZE punishment, always silent, using the online player's
        // UUID. /freeze on a player who is already frozen skips this branch and unfreezes them,
        // and /unfreeze always unfreezes without checking state.
        if (freeze && !service.isFrozen(target.getUniqueId())) {
            service.punish(PunishmentType.FREEZE, target.getName(), target.getUniqueId(), null, "ScreenShare Requested", sender.getName(), true, true, null);
            sender.sendMessage(TextUtil.parse("<#22D3EE>Froze <#F8FAFC>" + target.getName() + " <#22D3EE>for ScreenShare."));
        } else {
            service.unfreezePlayer(target, sender.getName());
            sender.sendMessage(TextUtil.parse("<#10B981>Unfroze <#F8FAFC>" + target.getName() + "<#10B981>."));
        }
        return true;
    }

    private boolean handleHistory(final CommandSender sender, final String[] args) {
        if (args.length < 1) {
            sender.sendMessage(TextUtil.parse("<#F59E0B>Usage: <#F8FAFC>/history <player>"));
            return true;
        }
        final String target = args[0];
        // Players get the GUI and return here, so only non-player senders reach the text listing.
        if (sender instanceof Player player) {
            gui.openHistoryMenu(player, target);
            return true;
        }
        final List<PunishmentRecord> hist = service.getHistory(target);
        sender.sendMessage(TextUtil.parse("<#38BDF8><bold>History for " + target + "</bold> <#64748B>(" + hist.size() + " records)"));
        // At most the first ten records are printed, while the header shows the full count. The
        // order is whatever getHistory returns.
        for (int i = 0; i < Math.min(hist.size(), 10); i++) {
            final PunishmentRecord r = hist.get(i);
            sender.sendMessage(TextUtil.parse(" <#64748B>• <#FBBF24>#" + r.getCaseId() + " <#F8FAFC>" + r.getType().name() + " <#64748B>(" + r.getFormattedRemaining() + ") <#CBD5E1>" + r.getReason() + " <#64748B>by " + r.getStaffName()));
        }
        return true;
    }

    private boolean handleStaffChat(final CommandSender sender, final String[] args) {
        // With no arguments, a player toggles staff-chat mode for their UUID, and the returned
        // flag picks the ENABLED or DISABLED message. Console has nothing to toggle and falls
        // through to the usage message.
        if (args.length == 0 && sender instanceof Player p) {
            boolean on = service.toggleStaffChat(p.getUniqueId());
            p.sendMessage(TextUtil.parse(on ? "<#38BDF8>Staff Chat <#10B981><bold>ENABLED</bold><#38BDF8>." : "<#38BDF8>Staff Chat <#FF5555><bold>DISABLED</bold><#38BDF8>."));
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(TextUtil.parse("<#F59E0B>Usage: <#F8FAFC>/sc <message>"));
            return true;
        }
        // With arguments, any sender, player or console, sends one joined message without changing
        // the toggle.
        service.sendStaffChat(sender.getName(), String.join(" ", args));
        return true;
    }

    private boolean handleAdmin(final CommandSender sender, final String[] args) {
        // No subcommand means status, and unknown subcommands also reach the default status
        // branch.
        final String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "status";
        switch (sub) {
            case "reload" -> {
                service.loadConfig();
                service.reclaimCommands();
                service.forceFullSync();
                sender.sendMessage(TextUtil.parse("<#10B981>[DradevanBan] Reloaded config.yml, reclaimed primary commands, and triggered full two-way web sync."));
            }
            case "sync" -> {
                service.forceFullSync();
                sender.sendMessage(TextUtil.parse("<#38BDF8>[DradevanBan] Triggered full two-way sync with sync-panel.example (including staff permissions)."));
            }
            case "perms" -> {
                // Defaults to the sender when no name is given. Console without a name, or a name
                // that is not online, gets the usage message.
                final Player target = args.length >= 2 ? Bukkit.getPlayerExact(args[1]) : (sender instanceof Player p ? p : null);
                if (target == null) {
                    sender.sendMessage(TextUtil.parse("<#F59E0B>Usage: <#F8FAFC>/minevexban perms <online-player>"));
                    return true;
                }
                // An empty role string is displayed as none.
                final String webRole = service.getWebStaffRole(target.getName());
                sender.sendMessage(TextUtil.parse("<gradient:#8B5CF6:#38BDF8><bold>MINEVEXBAN PERMISSIONS: " + target.getName() + "</bold></gradient>"));
                sender.sendMessage(TextUtil.parse(" <#94A3B8>OP: " + fmtBool(target.isOp()) + " <#64748B>| <#94A3B8>Web Staff Role: <#F8FAFC>" + (webRole.isEmpty() ? "none" : webRole)));
                // These two lines query Bukkit's hasPermission directly. The lines below go
                // through service.hasPermission.
                sender.sendMessage(TextUtil.parse(" <#94A3B8>minevexban.*: " + fmtBool(target.hasPermission("minevexban.*")) + " <#64748B>| <#94A3B8>minevexban.admin: " + fmtBool(target.hasPermission("minevexban.admin"))));
                // The effective lines use the same primary and fallback node pairs as
                // hasCommandPermission, so they report what the commands actually enforce.
                sender.sendMessage(TextUtil.parse(" <#94A3B8>Effective /ban: " + fmtBool(service.hasPermission(target, "minevexban.ban")) +
                        " <#64748B>| <#94A3B8>/tempban: " + fmtBool(service.hasPermission(target, "minevexban.tempban", "minevexban.ban")) +
                        " <#64748B>| <#94A3B8>/punish: " + fmtBool(service.hasPermission(target, "minevexban.punish", "minevexban.staff"))));
                sender.sendMessage(TextUtil.parse(" <#94A3B8>Effective /mute: " + fmtBool(service.hasPermission(target, "minevexban.mute")) +
                        " <#64748B>| <#94A3B8>/kick: " + fmtBool(service.hasPermission(target, "minevexban.kick")) +
                        " <#64748B>| <#94A3B8>/unban: " + fmtBool(service.hasPermission(target, "minevexban.unban"))));
                sender.sendMessage(TextUtil.parse(" <#94A3B8>/ban Command Owner: <#F8FAFC>" + describeCommandOwner("ban")));
            }
            default -> {
                // The status view is also what a bare /minevexban or any unrecognised subcommand
                // shows.
                final WebSyncClient ws = service.getWebSync();
                sender.sendMessage(TextUtil.parse("<gradient:#8B5CF6:#38BDF8><bold>MINEVEXBAN STATUS</bold></gradient>"));
                sender.sendMessage(TextUtil.parse(" <#94A3B8>Web Sync: " + (ws.isConfigured() ? "<#10B981>Connected" : "<#F59E0B>Not configured (set api-key in plugins/DradevanBan/config.yml)")));
                sender.sendMessage(TextUtil.parse(" <#94A3B8>Active Bans: <#F8FAFC>" + service.getActiveBansCount() + " <#64748B>| Total Records: <#F8FAFC>" + service.getTotalRecords()));
                sender.sendMessage(TextUtil.parse(" <#94A3B8>/punish Templates: <#F8FAFC>" + service.getTemplates().size() + " <#64748B>| Synced Web Staff: <#F8FAFC>" + service.getWebStaffCount()));
                sender.sendMessage(TextUtil.parse(" <#94A3B8>/ban Command Owner: <#F8FAFC>" + describeCommandOwner("ban")));
                // An empty last-error string suppresses this line.
                if (!ws.getLastError().isEmpty()) sender.sendMessage(TextUtil.parse(" <#FF5555>Last Sync Error: " + ws.getLastError()));
            }
        }
        return true;
    }

    private String fmtBool(boolean v) {
        return v ? "<#10B981>YES" : "<#FF5555>NO";
    }

    /**
     * Reports which command currently holds a name in the server command map. A plugin command
     * shows as plugin:command, and anything else shows as its class simple name and command name.
     * Throwable is caught, so even a missing API method yields "unknown" instead of breaking the
     * report.
     */
    private String describeCommandOwner(final String name) {
        try {
            Command mapped = Bukkit.getCommandMap().getKnownCommands().get(name.toLowerCase(Locale.ROOT));
            if (mapped == null) return "none";
            if (mapped instanceof PluginCommand pc) return pc.getPlugin().getName() + ":" + pc.getName();
            return mapped.getClass().getSimpleName() + ":" + mapped.getName();
        } catch (Throwable t) {
            return "unknown";
        }
    }

    /**
     * Most nodes come with a broader fallback: tempban and ipban fall back to ban, tempmute to
     * mute, and unbanip, unwarn and unfreeze to unban, warn and freeze. Punish, history and
     * staffchat fall back to minevexban.staff. How the two nodes combine is decided by the
     * service.
     */
    private boolean hasCommandPermission(final CommandSender sender, final String cmd) {
        return switch (cmd) {
            case "punish" -> service.hasPermission(sender, "minevexban.punish", "minevexban.staff");
            case "ban" -> service.hasPermission(sender, "minevexban.ban");
            case "tempban" -> service.hasPermission(sender, "minevexban.tempban", "minevexban.ban");
            case "ipban" -> service.hasPermission(sender, "minevexban.ipban", "minevexban.ban");
            case "mute" -> service.hasPermission(sender, "minevexban.mute");
            case "tempmute" -> service.hasPermission(sender, "minevexban.tempmute", "minevexban.mute");
            case "kick" -> service.hasPermission(sender, "minevexban.kick");
            case "warn" -> service.hasPermission(sender, "minevexban.warn");
            case "unban" -> service.hasPermission(sender, "minevexban.unban");
            case "unbanip" -> service.hasPermission(sender, "minevexban.unbanip", "minevexban.unban");
            case "unmute" -> service.hasPermission(sender, "minevexban.unmute");
            case "unwarn" -> service.hasPermission(sender, "minevexban.unwarn", "minevexban.warn");
            case "freeze" -> service.hasPermission(sender, "minevexban.freeze");
            case "unfreeze" -> service.hasPermission(sender, "minevexban.unfreeze", "minevexban.freeze");
            case "history" -> service.hasPermission(sender, "minevexban.history", "minevexban.staff");
            case "staffchat" -> service.hasPermission(sender, "minevexban.staffchat", "minevexban.staff");
            case "minevexban" -> service.hasPermission(sender, "minevexban.admin");
            default -> true;
        };
    }

    /**
     * Always returns the first node that hasCommandPermission passes for the same name, so the
     * denial message names the primary node.
     */
    private String primaryPermissionFor(final String cmd) {
        return switch (cmd) {
            case "punish" -> "minevexban.punish";
            case "ban" -> "minevexban.ban";
            case "tempban" -> "minevexban.tempban";
            case "ipban" -> "minevexban.ipban";
            case "mute" -> "minevexban.mute";
            case "tempmute" -> "minevexban.tempmute";
            case "kick" -> "minevexban.kick";
            case "warn" -> "minevexban.warn";
            case "unban" -> "minevexban.unban";
            case "unbanip" -> "minevexban.unbanip";
            case "unmute" -> "minevexban.unmute";
            case "unwarn" -> "minevexban.unwarn";
            case "freeze" -> "minevexban.freeze";
            case "unfreeze" -> "minevexban.unfreeze";
            case "history" -> "minevexban.history";
            case "staffchat" -> "minevexban.staffchat";
            case "minevexban" -> "minevexban.admin";
            default -> "minevexban." + cmd;
        };
    }

    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias, final String[] args) {
        final String cmd = command.getName().toLowerCase(Locale.ROOT);
        // Users without permission get no suggestions at all, not even online player names.
        if (!hasCommandPermission(sender, cmd)) return List.of();

        if (cmd.equals("minevexban")) {
            // Suggests the admin subcommands for the first argument, e.g. "s" matches status and
            // sync.
            if (args.length == 1) return filter(List.of("status", "sync", "reload", "perms"), args[0]);
            if (args.length == 2 && args[0].equalsIgnoreCase("perms")) {
                final List<String> players = new ArrayList<>();
                for (final Player p : Bukkit.getOnlinePlayers()) players.add(p.getName());
                return filter(players, args[1]);
            }
            return List.of();
        }

        // For revoke commands, the first argument suggests names holding a matching active
        // punishment, taken from the service, instead of online players. Unfreeze uses FREEZE
        // records.
        if (args.length == 1) {
            if (cmd.equals("unban")) return filter(service.getActivePunishedNames(EnumSet.of(PunishmentType.BAN, PunishmentType.TEMPBAN, PunishmentType.IPBAN)), args[0]);
            if (cmd.equals("unbanip")) return filter(service.getActivePunishedNames(EnumSet.of(PunishmentType.IPBAN)), args[0]);
            if (cmd.equals("unmute")) return filter(service.getActivePunishedNames(EnumSet.of(PunishmentType.MUTE, PunishmentType.TEMPMUTE)), args[0]);
            if (cmd.equals("unfreeze")) return filter(service.getActivePunishedNames(EnumSet.of(PunishmentType.FREEZE)), args[0]);
            if (cmd.equals("unwarn")) return filter(service.getActivePunishedNames(EnumSet.of(PunishmentType.WARN)), args[0]);

            // All other commands suggest online player names for the first argument.
            final List<String> players = new ArrayList<>();
            for (final Player p : Bukkit.getOnlinePlayers()) players.add(p.getName());
            return filter(players, args[0]);
        }

        // Durations are suggested only in the second slot, the same position handlePunishArgs
        // tests for a duration.
        if (args.length == 2 && (cmd.equals("ban") || cmd.equals("tempban") || cmd.equals("ipban") || cmd.equals("mute") || cmd.equals("tempmute"))) {
            return filter(DURATION_SUGGESTIONS, args[1]);
        }

        return List.of();
    }

    /**
     * Case-insensitive prefix match that keeps the options' original casing and order. An empty
     * prefix returns every option, and "Pe" matches perms.
     */
    private List<String> filter(final List<String> options, final String prefix) {
        final String low = prefix.toLowerCase(Locale.ROOT);
        final List<String> out = new ArrayList<>();
        for (final String o : options) {
            if (o.toLowerCase(Locale.ROOT).startsWith(low)) out.add(o);
        }
        return out;
    }
}
