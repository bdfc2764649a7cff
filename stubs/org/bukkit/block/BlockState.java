// Stand-in for the Bukkit API (not the real server): a snapshot of a block's state.
package org.bukkit.block;

import org.bukkit.Location;

/** Snapshot of a block; {@link #update()} writes it back. */
public interface BlockState {
    Location getLocation();

    boolean update();
}
