// Stand-in for the Bukkit API (not the real server): marker for classes with @EventHandler methods.
package org.bukkit.event;

/** Marker for event listeners. */
public interface Listener {
}
