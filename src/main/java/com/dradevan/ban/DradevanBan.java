/*
 * Bootstraps the punishment plugin. On enable it cleans up the config header, builds the shared
 * PunishmentService, loads its config and data, then hands that service to the GUI, the listener
 * and the command handler, which are registered as event listeners and command executors. It then
 * forces its commands to win over same-named commands from the server or other plugins, and starts
 * a repeating asynchronous web sync tick. The service is the single shared state, and it is saved
 * on disable.
 */
package com.dradevan.ban;

import com.dradevan.ban.punish.PunishCommand;
import com.dradevan.ban.punish.PunishGui;
import com.dradevan.ban.punish.PunishListener;
import com.dradevan.ban.punish.PunishmentService;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class DradevanBan extends JavaPlugin {

    /**
     * Command labels that are bound to the shared executor and later forced into the command map;
     * each must also be declared in the plugin descriptor, otherwise getCommand returns null and
     * the label is skipped.
     */
    private static final List<String> COMMANDS = List.of(
            "punish", "ban", "tempban", "ipban", "unban", "unbanip",
            "mute", "tempmute", "unmute", "kick", "warn", "unwarn",
            "freeze", "unfreeze", "history", "staffchat", "minevexban"
    );

    private PunishmentService service;
    /**
     * Computed once when the class loads, so every scheduling branch below makes the same platform
     * choice.
     */
    private static final boolean FOLIA = checkFolia();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Runs after the default config is written but before the service reads it, so the service
        // loads the rewritten text.
        forceMigrateConfigComments();

        // Config must be loaded before data and before getPollIntervalSeconds is read further
        // down.
        this.service = new PunishmentService(this);
        service.loadConfig();
        service.loadData();

        PunishGui gui = new PunishGui(service);
        PunishListener listener = new PunishListener(service);
        PunishCommand command = new PunishCommand(service, gui);

        Bukkit.getPluginManager().registerEvents(gui, this);
        Bukkit.getPluginManager().registerEvents(listener, this);

        // Players who are already connected when the plugin enables never fire a join, so their
        // current IP is recorded here; players without a resolved address are skipped.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getAddress() != null && online.getAddress().getAddress() != null) {
                service.trackPlayerConnection(online.getName(), online.getAddress().getAddress().getHostAddress());
            }
        }

        for (String name : COMMANDS) {
            PluginCommand cmd = getCommand(name);
            if (cmd != null) {
                cmd.setExecutor(command);
                cmd.setTabCompleter(command);
                cmd.setPermission(null);
            }
        }

        // Claimed once now and again one tick later, so commands registered by plugins that enable
        // after this one are overwritten as well.
        claimPrimaryCommands();

        if (FOLIA) {
            Bukkit.getGlobalRegionScheduler().runDelayed(this, task -> claimPrimaryCommands(), 1L);
        } else {
            Bukkit.getScheduler().runTaskLater(this, this::claimPrimaryCommands, 1L);
        }

        // --- WEB SYNC SCHEDULER ---
        long intervalSec = service.getPollIntervalSeconds();
        // Folia's async scheduler takes a time unit, so the first run is after 2 seconds and then
        // every intervalSec seconds.
        if (FOLIA) {
            Bukkit.getAsyncScheduler().runAtFixedRate(this,
                    task -> service.runWebSyncTick(),
                    2L, intervalSec, TimeUnit.SECONDS);
        } else {
            // Bukkit timers count in ticks at 20 per second: 40 ticks is the same 2 second delay,
            // and an interval of 30 seconds becomes 600 ticks.
            Bukkit.getScheduler().runTaskTimerAsynchronously(this,
                    service::runWebSyncTick,
                    40L, intervalSec * 20L);
        }

        getLogger().info("DradevanBan v" + getPluginMeta().getVersion() + " enabled | Platform: " + (FOLIA ? "Folia" : "Paper")
                + " | Web Sync: " + (service.getWebSync().isConfigured() ? "Connected" : "Local Mode (set api-key in config.yml)"));
    }

    @Override
    public void onDisable() {
        // The service is null if onEnable failed before creating it, so there is nothing to save.
        if (service != null) {
            service.saveSync();
        }
    }

    private void forceMigrateConfigComments() {
        File cfg = new File(getDataFolder(), "config.yml");
        if (!cfg.exists()) return;
        try {
            String content = Files.readString(cfg.toPath(), StandardCharsets.UTF_8);
            // The full header phrases are replaced first; if the regexes ran first they would
            // strip only the brand word and leave the rest of the old phrase behind.
            String updated = content
                    .replace("Standalone DonutSMP-Style Punishment & Ban System", "Web-Connected Punishment & Ban Management System")
                    .replace("DonutSMP-Style Punishment & Ban System", "Web-Connected Punishment & Ban Management System")
                    .replaceAll("(?i)DonutSMP-?style\\s*", "")
                    .replaceAll("(?i)DonutSMP\\s*", "");
            // The file is rewritten and reloaded only when something changed, so a config that is
            // already migrated is left untouched.
            if (!updated.equals(content)) {
                Files.writeString(cfg.toPath(), updated, StandardCharsets.UTF_8);
                reloadConfig();
                getLogger().info("[DradevanBan] Migrated config.yml header comments.");
            }
        } catch (Exception e) {
            getLogger().warning("[DradevanBan] Config comment migration skipped: " + e.getMessage());
        }
    }

    /**
     * Puts this plugin's command objects straight into the server's known-command map under the
     * bare label, the "minevexban:" namespaced label and every alias. This replaces any existing
     * entry with the same key. It counts only labels that resolved, and any failure is logged
     * instead of stopping the enable.
     */
    public void claimPrimaryCommands() {
        try {
            @SuppressWarnings("deprecation")
            Map<String, Command> known = Bukkit.getCommandMap().getKnownCommands();
            int claimed = 0;
            for (String name : COMMANDS) {
                PluginCommand cmd = getCommand(name);
                if (cmd == null) continue;
                cmd.setPermission(null);
                known.put(name.toLowerCase(Locale.ROOT), cmd);
                known.put("minevexban:" + name.toLowerCase(Locale.ROOT), cmd);
                for (String alias : cmd.getAliases()) {
                    String a = alias.toLowerCase(Locale.ROOT);
                    known.put(a, cmd);
                    known.put("minevexban:" + a, cmd);
                }
                claimed++;
            }
            try {
                // The server implementation's syncCommands is looked up by reflection and called
                // only if it exists, to rebuild the command tree sent to clients; if it is
                // missing, the failure is ignored.
                Method sync = Bukkit.getServer().getClass().getMethod("syncCommands");
                sync.invoke(Bukkit.getServer());
            } catch (Throwable ignored) { }
            // Each player's client command list is resent so that tab completion reflects the
            // replaced commands right away.
            for (Player online : Bukkit.getOnlinePlayers()) {
                try { online.updateCommands(); } catch (Throwable ignored) { }
            }
            getLogger().info("[DradevanBan] Claimed " + claimed + " primary command groups over vanilla/plugin overrides.");
        } catch (Throwable t) {
            getLogger().warning("[DradevanBan] Could not claim primary commands in CommandMap: " + t.getMessage());
        }
    }

    public static boolean isFolia() { return FOLIA; }

    /**
     * Detects Folia by whether one of its server classes can be loaded; any Throwable, including
     * linkage errors, counts as not Folia.
     */
    private static boolean checkFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
