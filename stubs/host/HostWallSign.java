// Stand-in for the server (not a real Bukkit server): block data of a wall sign.
package host;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.WallSign;

/** Wall sign data with its facing. */
public class HostWallSign implements WallSign {
    private final BlockFace facing;

    HostWallSign(BlockFace facing) {
        this.facing = facing;
    }

    @Override
    public BlockFace getFacing() {
        return facing;
    }
}
