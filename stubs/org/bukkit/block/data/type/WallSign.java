// Stand-in for the Bukkit API (not the real server): block data of a wall sign.
package org.bukkit.block.data.type;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

/** A sign hanging on a wall; facing points away from the block it hangs on. */
public interface WallSign extends BlockData {
    BlockFace getFacing();
}
