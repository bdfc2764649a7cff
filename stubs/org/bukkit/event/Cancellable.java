// Stand-in for the Bukkit API (not the real server): an event that can be cancelled.
package org.bukkit.event;

/** Cancelled events skip their default action and handlers with ignoreCancelled. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
