/*
 * Stand-in for Paper's AsyncScheduler; the stand-in runs it on the async pool.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

public interface AsyncScheduler {

    void runNow(JavaPlugin plugin, Consumer<ScheduledTask> task);

    void runAtFixedRate(JavaPlugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit);
}
