/*
 * Stand-in for the Bukkit API's scheduled task.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A task that the scheduler runs, once or every {@code period} ticks. */
public final class BukkitTask {

    final Plugin plugin;
    final Runnable task;
    final long period;
    long next;
    volatile boolean cancelled;

    BukkitTask(Plugin plugin, Runnable task, long next, long period) {
        this.plugin = plugin;
        this.task = task;
        this.next = next;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }
}
