// Stand-in for the Bukkit API (not the real server): a scheduled task.
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {
    int getTaskId();

    boolean isCancelled();

    /** Stops further runs (a run in progress finishes). */
    void cancel();
}
