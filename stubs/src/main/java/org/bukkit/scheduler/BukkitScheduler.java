/*
 * Stand-in for Bukkit's scheduler, and for Paper's global and async schedulers over the same
 * threads: sync tasks run on one main thread ("Server thread", a tick is 50 ms), async tasks on a
 * pool of one thread, so that tasks queued there run in order.
 */
package org.bukkit.scheduler;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler implements GlobalRegionScheduler, AsyncScheduler {

    private static final long TICK_MS = 50L;
    private static final ScheduledTask HANDLE = new ScheduledTask() { };

    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(1, r -> {
        Thread t = new Thread(r, "Scheduler async");
        t.setDaemon(true);
        return t;
    });

    /** A task that throws is reported, and a repeating one keeps its schedule. */
    private static Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        };
    }

    public void runTask(JavaPlugin plugin, Runnable task) {
        main.execute(guarded(task));
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delayTicks) {
        main.schedule(guarded(task), delayTicks * TICK_MS, TimeUnit.MILLISECONDS);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        async.execute(guarded(task));
    }

    public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delayTicks, long periodTicks) {
        async.scheduleAtFixedRate(guarded(task), delayTicks * TICK_MS, periodTicks * TICK_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void runDelayed(JavaPlugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        runTaskLater(plugin, () -> task.accept(HANDLE), delayTicks);
    }

    @Override
    public void runNow(JavaPlugin plugin, Consumer<ScheduledTask> task) {
        runTaskAsynchronously(plugin, () -> task.accept(HANDLE));
    }

    @Override
    public void runAtFixedRate(JavaPlugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        async.scheduleAtFixedRate(guarded(() -> task.accept(HANDLE)), initialDelay, period, unit);
    }

    /** Runs the task on the main thread and waits for it, as console input does. */
    public void runAndWait(Runnable task) {
        try {
            main.submit(guarded(task)).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the async tasks queued so far have run. */
    public void awaitAsync() {
        try {
            async.submit(() -> { }).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Tasks still waiting are dropped, as a server cancels them when it stops. */
    public void shutdown() {
        main.shutdownNow();
        async.shutdownNow();
        try {
            main.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
