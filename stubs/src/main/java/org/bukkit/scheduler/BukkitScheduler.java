// Stand-in for the Bukkit API's BukkitScheduler: tasks run on the main thread's ticks (20 a second) or on worker threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final ScheduledExecutorService workers = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "Server worker");
        t.setDaemon(true);
        return t;
    });
    private long currentTick;
    private int nextId = 1;

    private final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable runnable;
        final long period;
        final boolean sync;
        long nextRun;
        volatile boolean cancelled;
        Future<?> future;

        Task(Plugin owner, Runnable runnable, long delay, long period, boolean sync) {
            this.id = nextId++;
            this.owner = owner;
            this.runnable = runnable;
            this.period = period;
            this.sync = sync;
            // a delay under one tick runs on the next tick
            this.nextRun = currentTick + Math.max(1, delay);
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelTask(id);
        }
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean sync) {
        // Null and disabled plugins both give IllegalStateException here; a Bukkit server throws
        // IllegalArgumentException for null and IllegalPluginAccessException for a disabled
        // plugin.
        if (plugin == null || !plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, runnable, delay, period, sync);
        // Asynchronous tasks run here on two worker threads, timed by the wall clock at 50 ms a
        // tick and independent of tick(); a Bukkit server starts them on the tick they fall due.
        if (!sync) {
            long ms = Math.max(0, delay) * 50;
            Runnable guarded = () -> {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            };
            task.future = period > 0
                    ? workers.scheduleAtFixedRate(guarded, ms, period * 50, TimeUnit.MILLISECONDS)
                    : workers.schedule(guarded, ms, TimeUnit.MILLISECONDS);
        }
        tasks.add(task);
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0, true);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0, true);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), true);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0, false);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), false);
    }

    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        return runTaskLater(plugin, task, delay).getTaskId();
    }

    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return runTaskTimer(plugin, task, delay, period).getTaskId();
    }

    public synchronized void cancelTask(int taskId) {
        for (Task task : tasks) {
            if (task.id == taskId) {
                task.cancelled = true;
                if (task.future != null) {
                    task.future.cancel(false);
                }
            }
        }
        tasks.removeIf(t -> t.cancelled);
    }

    public synchronized void cancelTasks(Plugin plugin) {
        for (Task task : new ArrayList<>(tasks)) {
            if (task.owner == plugin) {
                cancelTask(task.id);
            }
        }
    }

    /** One tick of the main thread: runs the synchronous tasks that are due. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : tasks) {
                if (task.sync && !task.cancelled && task.nextRun <= currentTick) {
                    due.add(task);
                }
            }
        }
        for (Task task : due) {
            try {
                task.runnable.run();
            } catch (Throwable t) {
                System.err.println("[Server] Task #" + task.id + " of " + task.owner.getName() + " failed");
                t.printStackTrace();
            }
            synchronized (this) {
                if (task.period > 0) {
                    task.nextRun = currentTick + task.period;
                } else {
                    task.cancelled = true;
                }
            }
        }
        synchronized (this) {
            tasks.removeIf(t -> t.cancelled || (!t.sync && t.period == 0 && t.future.isDone()));
        }
    }
}
