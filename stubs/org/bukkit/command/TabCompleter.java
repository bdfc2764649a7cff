// Stand-in for the Bukkit API (not the real server): tab completion for a command.
package org.bukkit.command;

import java.util.List;

/** Suggests completions for the last argument; null means "online player names". */
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
