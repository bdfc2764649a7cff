// Stand-in for the Bukkit API (not the real server): a named command.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A command with usage text and aliases. */
public abstract class Command {
    private final String name;
    private String usage = "";
    private List<String> aliases = new ArrayList<>();

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usage;
    }

    public Command setUsage(String usage) {
        this.usage = usage == null ? "" : usage;
        return this;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // This stub gives an empty list, unlike Bukkit, whose default completes the names of
        // online players matching the last argument.
        return new ArrayList<>();
    }
}
