// Stand-in for the Bukkit API (not the real server): handler order, LOWEST runs first and MONITOR last.
package org.bukkit.event;

/** Handler priorities in call order. */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
