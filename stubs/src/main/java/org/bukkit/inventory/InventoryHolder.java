/*
 * Stand-in for Bukkit's InventoryHolder: what owns a menu.
 */
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
