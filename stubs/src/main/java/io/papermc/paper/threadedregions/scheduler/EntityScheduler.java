/*
 * Stand-in for Paper's EntityScheduler: runs a task for an entity, or the retired callback when
 * the entity is gone.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

public interface EntityScheduler {

    void run(JavaPlugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
