/*
 * Stand-in for the Bukkit API's scheduler: tasks run on the main thread when their tick comes,
 * asynchronous ones at once on threads of their own.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/** Runs plug-ins' tasks. */
public final class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "async task");
        thread.setDaemon(true);
        return thread;
    });
    private long now;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 1L, 0L);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0L);
    }

    /** Runs the task {@code delay} ticks from now, then every {@code period} ticks when that is above 0. */
    public synchronized BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(plugin, task, now + Math.max(1L, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask scheduled = new BukkitTask(plugin, task, 0L, 0L);
        async.execute(() -> run(scheduled));
        return scheduled;
    }

    /** One tick: the tasks due run, on this thread. */
    public void tick() {
        List<BukkitTask> due;
        synchronized (this) {
            now++;
            due = tasks.stream().filter(t -> t.next <= now).toList();
        }
        for (BukkitTask t : due) {
            run(t);
            if (t.period > 0) {
                t.next += t.period;
            } else {
                t.cancel();
            }
        }
        synchronized (this) {
            tasks.removeIf(t -> t.cancelled);
        }
    }

    /** Every task of a plug-in is cancelled. */
    public synchronized void cancel(Plugin plugin) {
        tasks.forEach(t -> {
            if (t.plugin == plugin) {
                t.cancel();
            }
        });
    }

    private static void run(BukkitTask t) {
        try {
            if (!t.cancelled) {
                t.task.run();
            }
        } catch (Throwable e) {
            Server.fail("A task failed", e);
        }
    }
}
