// Stand-in for the Bukkit API (not the real server): anything that can run a command.
package org.bukkit.command;

/** A command sender (player or console). */
public interface CommandSender {
    void sendMessage(String message);

    String getName();
}
