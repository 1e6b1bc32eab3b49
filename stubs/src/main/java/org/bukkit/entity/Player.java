/*
 * Stand-in for Paper's Player: a connected name with an offline-mode UUID, an address, an op flag
 * and permission nodes. What the player would see in the game client is printed on the console:
 * "[Steve] ..." for a message, "[Steve kicked] ...", "[Steve title] ..." and an opened menu.
 */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class Player implements CommandSender, OfflinePlayer, HumanEntity {

    private final Server server;
    private final String name;
    private final UUID uuid;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile InetSocketAddress address;
    private volatile boolean op;
    private volatile boolean online;
    private volatile Inventory openInventory;

    public Player(Server server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    public void connect(InetSocketAddress address) {
        this.address = address;
        this.online = true;
    }

    public void disconnect() {
        online = false;
        openInventory = null;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    public InetSocketAddress getAddress() { return address; }
    public boolean isOnline() { return online; }
    @Override public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public void setPermission(String node, boolean value) { permissions.put(node.toLowerCase(), value); }

    /** A node that is not set follows the op flag. */
    @Override
    public boolean hasPermission(String node) {
        return permissions.getOrDefault(node.toLowerCase(), op);
    }

    @Override
    public boolean isPermissionSet(String node) {
        return permissions.containsKey(node.toLowerCase());
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[" + name + "] " + Server.plain(message));
    }

    public void kick(Component message) {
        server.print("[" + name + " kicked] " + Server.plain(message));
        server.quit(this);
    }

    public void showTitle(Title title) {
        server.print("[" + name + " title] " + Server.plain(title.title()) + " / " + Server.plain(title.subtitle()));
    }

    /** Prints the title, then every slot that holds more than border glass. */
    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        server.print("[" + name + " menu] " + Server.plain(inventory.getTitle()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType() == Material.BLACK_STAINED_GLASS_PANE) continue;
            Component itemName = item.getItemMeta().displayName();
            StringBuilder line = new StringBuilder("  " + slot + ": " + (itemName != null ? Server.plain(itemName) : item.getType().name()));
            List<Component> lore = item.getItemMeta().lore();
            if (lore != null) lore.forEach(l -> line.append(" | ").append(Server.plain(l)));
            server.print(line.toString());
        }
    }

    public Inventory getOpenInventory() { return openInventory; }

    public void closeInventory() { openInventory = null; }

    /** Clients are not simulated, so there is no command tree to resend. */
    public void updateCommands() { }

    public EntityScheduler getScheduler() {
        return (plugin, task, retired) -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (online) task.accept(new ScheduledTask() { });
            else if (retired != null) retired.run();
        });
    }
}
