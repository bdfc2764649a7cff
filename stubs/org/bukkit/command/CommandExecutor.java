// Stand-in for the Bukkit API (not the real server): handles a command.
package org.bukkit.command;

/** Runs a command; returning false makes the server send the usage text. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
