/*
 * Stand-in for Paper's AsyncChatEvent: a chat message that, unless cancelled, reaches everyone.
 */
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Unlike Paper's event, this stub carries no viewers or renderer.
 */
public final class AsyncChatEvent extends Event implements Cancellable {

    private final Player player;
    private final Component message;

    public AsyncChatEvent(Player player, Component message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() { return player; }
    public Component message() { return message; }
}
