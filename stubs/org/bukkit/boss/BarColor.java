// Stand-in for the Bukkit API (not the real server): boss bar colours.
package org.bukkit.boss;

/** Boss bar colours. */
public enum BarColor {
    BLUE,
    GREEN,
    RED,
    YELLOW
}
