// Stand-in for the PlaceholderAPI API (not the real PlaceholderAPI plug-in): a placeholder expansion.
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Answers %identifier_params% placeholders. register() puts it into the host server's registry
 * (queried by the console host's "papi" line); it fails when PlaceholderAPI is not present.
 */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    /** The value for params ({@code player} may be null); null when unknown. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    public boolean register() {
        if (!canRegister() || !(Bukkit.getServer() instanceof host.HostServer)) {
            return false;
        }
        return ((host.HostServer) Bukkit.getServer()).registerExpansion(this);
    }

    public void unregister() {
        if (Bukkit.getServer() instanceof host.HostServer) {
            ((host.HostServer) Bukkit.getServer()).unregisterExpansion(this);
        }
    }
}
