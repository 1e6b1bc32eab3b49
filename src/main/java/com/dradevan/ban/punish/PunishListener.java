/*
 * Enforces punishments on players through server events: an active ban refuses the login with the
 * ban screen (by UUID, name, or the IP hash of an IP ban), staff chat and mutes take over chat, a
 * frozen player cannot move, and logging out while frozen hands the player to the service for the
 * automatic tempban. Joins record the player's IP hash and region for alts and records.
 */
package com.dradevan.ban.punish;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PunishListener implements Listener {

    private final PunishmentService service;

    public PunishListener(PunishmentService service) {
        this.service = service;
    }

    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent e) {
        PunishmentRecord ban = service.getActiveBan(e.getUniqueId(), e.getName(),
                WebSyncClient.hashIp(e.getAddress().getHostAddress()));
        if (ban != null) {
            e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, service.getFormatter().formatScreen(ban));
        }
    }

    /** The same null checks as DradevanBan.onEnable makes for players already online. */
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player player = e.getPlayer();
        if (player.getAddress() != null && player.getAddress().getAddress() != null) {
            service.trackPlayerConnection(player.getName(), player.getAddress().getAddress().getHostAddress());
        }
    }

    /** Staff chat comes first, so a muted staff member can still talk to staff. */
    @EventHandler
    public void onChat(AsyncChatEvent e) {
        Player player = e.getPlayer();
        if (service.isStaffChatToggled(player.getUniqueId())) {
            e.setCancelled(true);
            service.sendStaffChat(player.getName(), PlainTextComponentSerializer.plainText().serialize(e.message()));
            return;
        }
        PunishmentRecord mute = service.getActiveMute(player.getUniqueId(), player.getName());
        if (mute != null) {
            e.setCancelled(true);
            player.sendMessage(service.getFormatter().formatMuteMessage(mute));
        }
    }

    /** Only a change of position is blocked, so a frozen player can still turn the head. */
    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        if (e.hasChangedPosition() && service.isFrozen(e.getPlayer().getUniqueId())) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        service.handleFrozenLogout(e.getPlayer());
    }
}
