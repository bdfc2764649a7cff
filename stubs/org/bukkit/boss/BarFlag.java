// Stand-in for the Bukkit API (not the real server): boss bar flags (none are used).
package org.bukkit.boss;

/** Boss bar flags. */
public enum BarFlag {
}
