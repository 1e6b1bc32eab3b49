/*
 * Stand-in for Paper's AsyncPlayerPreLoginEvent: the login check before a player joins.
 */
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;

public final class AsyncPlayerPreLoginEvent extends Event {

    /**
     * Paper's enum also has KICK_FULL, KICK_WHITELIST and KICK_OTHER; this stub has only these
     * two.
     */
    public enum Result { ALLOWED, KICK_BANNED }

    private final String name;
    private final InetAddress address;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private Component kickMessage = Component.empty();

    public AsyncPlayerPreLoginEvent(String name, InetAddress address, UUID uniqueId) {
        this.name = name;
        this.address = address;
        this.uniqueId = uniqueId;
    }

    public String getName() { return name; }
    public InetAddress getAddress() { return address; }
    public UUID getUniqueId() { return uniqueId; }
    public Result getLoginResult() { return result; }
    public Component kickMessage() { return kickMessage; }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.kickMessage = message;
    }
}
