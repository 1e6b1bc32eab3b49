/*
 * Stand-in for Bukkit's SkullMeta: a player head's meta with the player whose skin it shows.
 */
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public final class SkullMeta extends ItemMeta {

    private OfflinePlayer owner;

    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
        return true;
    }
}
