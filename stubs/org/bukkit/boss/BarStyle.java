// Stand-in for the Bukkit API (not the real server): boss bar styles.
package org.bukkit.boss;

/** Boss bar styles. */
public enum BarStyle {
    SOLID
}
