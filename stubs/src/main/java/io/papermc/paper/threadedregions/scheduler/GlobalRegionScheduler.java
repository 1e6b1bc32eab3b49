/*
 * Stand-in for Paper's GlobalRegionScheduler; the stand-in runs it on the main thread.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

public interface GlobalRegionScheduler {

    void runDelayed(JavaPlugin plugin, Consumer<ScheduledTask> task, long delayTicks);
}
