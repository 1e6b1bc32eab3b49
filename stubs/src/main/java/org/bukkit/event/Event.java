/*
 * Stand-in for Bukkit's Event. The cancelled state lives here for the events that are Cancellable.
 */
package org.bukkit.event;

public abstract class Event {

    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
