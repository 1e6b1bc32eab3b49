/*
 * Stand-in for the server console as a command sender: it holds every permission and prints what
 * it is sent as plain text.
 */
package org.bukkit.command;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;

public final class ConsoleCommandSender implements CommandSender {

    private final Server server;

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override public String getName() { return "CONSOLE"; }
    @Override public void sendMessage(Component message) { server.print(Server.plain(message)); }
    @Override public boolean isOp() { return true; }
    @Override public boolean hasPermission(String node) { return true; }
    @Override public boolean isPermissionSet(String node) { return false; }
}
