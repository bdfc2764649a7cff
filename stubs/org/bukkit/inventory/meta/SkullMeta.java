// Stand-in for the Bukkit API (not the real server): meta of a player head.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

/** Meta of PLAYER_HEAD items. */
public interface SkullMeta extends ItemMeta {
    boolean setOwningPlayer(OfflinePlayer owner);
}
