/*
 * Stand-in for Paper's Bukkit facade: each static call hands on to the one running stand-in Server.
 */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandMap;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static volatile Server server;

    private Bukkit() {
    }

    public static void setServer(Server running) { server = running; }
    public static Server getServer() { return server; }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    /**
     * Unlike Paper, this stub returns one object as the Bukkit, global-region and async scheduler.
     */
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.getScheduler(); }
    public static AsyncScheduler getAsyncScheduler() { return server.getScheduler(); }
    public static CommandMap getCommandMap() { return server.getCommandMap(); }
    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static Player getPlayer(UUID uuid) { return server.getPlayer(uuid); }
    public static OfflinePlayer getOfflinePlayerIfCached(String name) { return server.getOfflinePlayerIfCached(name); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    /**
     * Always reports 20 TPS for all three averages, unlike Paper, which measures the recent tick
     * rate.
     */
    public static double[] getTPS() { return new double[] {20.0, 20.0, 20.0}; }

    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }
}
