// Stand-in for the Bukkit API (not the real server): a world (implemented by host.HostWorld).
package org.bukkit;

import java.util.List;
import org.bukkit.entity.Player;

/** A world. */
public interface World {
    String getName();

    List<Player> getPlayers();
}
