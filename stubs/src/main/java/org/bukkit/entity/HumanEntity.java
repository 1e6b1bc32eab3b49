/*
 * Stand-in for Bukkit's HumanEntity: whoever clicks in a menu.
 */
package org.bukkit.entity;

public interface HumanEntity {
}
