/*
 * Stand-in for Bukkit's OfflinePlayer: a player the server has seen, online or not.
 */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();
}
