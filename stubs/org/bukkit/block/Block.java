// Stand-in for the Bukkit API (not the real server): a block in a world (implemented by host.HostBlock).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/** A block at integer coordinates. */
public interface Block {
    Material getType();

    Location getLocation();

    Block getRelative(BlockFace face);

    /** A new state snapshot on every call (Chest, Sign or a plain state). */
    BlockState getState();

    BlockData getBlockData();
}
