/*
 * Stand-in for Paper's ScheduledTask: the handle a scheduled task receives.
 */
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
}
