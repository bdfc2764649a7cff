// Stand-in for the Bukkit API (not the real server): a disabled plug-in tried to use the server.
package org.bukkit.plugin;

/** Thrown when a disabled plug-in schedules tasks or registers listeners. */
public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
