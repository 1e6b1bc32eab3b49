/*
 * Stand-in for Bukkit's CommandSender: the console or a player.
 */
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {

    String getName();

    void sendMessage(Component message);

    boolean isOp();

    boolean hasPermission(String node);

    boolean isPermissionSet(String node);
}
