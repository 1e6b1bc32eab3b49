/*
 * Stand-in for Bukkit's InventoryClickEvent: a click on one raw slot of the open menu.
 */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public final class InventoryClickEvent extends Event implements Cancellable {

    private final Player who;
    private final Inventory inventory;
    private final int rawSlot;

    /**
     * Bukkit's constructor takes an InventoryView and click details; this stub takes the clicker,
     * menu and raw slot directly.
     */
    public InventoryClickEvent(Player who, Inventory inventory, int rawSlot) {
        this.who = who;
        this.inventory = inventory;
        this.rawSlot = rawSlot;
    }

    public HumanEntity getWhoClicked() { return who; }
    public Inventory getInventory() { return inventory; }
    public int getRawSlot() { return rawSlot; }
}
