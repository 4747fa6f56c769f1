// Stand-in for the Bukkit API's BukkitTask: a task handed to the scheduler.
package org.bukkit.scheduler;

/**
 * Lacks Bukkit's getOwner and isSync.
 */
public interface BukkitTask {
    int getTaskId();

    boolean isCancelled();

    void cancel();
}
