/*
 * Stand-in for Bukkit's Material: only the item types that the plug-in names.
 */
package org.bukkit;

import java.util.Locale;

public enum Material {
    ARROW, BARRIER, BLACK_STAINED_GLASS_PANE, BOOK, CYAN_CONCRETE, DIAMOND_ORE, EMERALD, GRAY_DYE,
    LIGHT_GRAY_CONCRETE, LIME_DYE, NETHERITE_SWORD, ORANGE_CONCRETE, PACKED_ICE, PAPER, PLAYER_HEAD,
    RED_CONCRETE, TNT;

    /** The constant for a name such as "tnt" or "minecraft:diamond_ore", or null. */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("[\\s-]+", "_"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
