// Stand-in for the Bukkit API (not the real server): a player who may or may not be online.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

/** A player known by UUID (and maybe name). */
public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    Player getPlayer();

    boolean hasPlayedBefore();
}
