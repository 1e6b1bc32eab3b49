/*
 * Stand-in for Paper's PlayerMoveEvent. Positions are not simulated, so the event only says
 * whether the move changes the player's position or just turns the head.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public final class PlayerMoveEvent extends Event implements Cancellable {

    private final Player player;
    private final boolean changedPosition;

    public PlayerMoveEvent(Player player, boolean changedPosition) {
        this.player = player;
        this.changedPosition = changedPosition;
    }

    public Player getPlayer() { return player; }
    public boolean hasChangedPosition() { return changedPosition; }
}
