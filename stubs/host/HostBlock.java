// Stand-in for the server (not a real Bukkit server): a block with its chest inventory or sign text.
package host;

import java.util.Arrays;
import java.util.Objects;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

/** A block; chests keep one inventory (held by a Chest state), signs four lines, wall signs a facing. */
public class HostBlock implements Block {
    private final HostWorld world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    private HostInventory inventory;
    private String[] lines;
    private BlockFace facing = BlockFace.NORTH;

    HostBlock(HostWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static boolean isChest(Material m) {
        return m == Material.CHEST || m == Material.TRAPPED_CHEST;
    }

    public static boolean isSign(Material m) {
        return m.name().contains("SIGN");
    }

    /** Replaces the block (and its contents) with a fresh block of the type. */
    public synchronized void setType(Material newType, BlockFace newFacing) {
        type = newType;
        inventory = isChest(newType) ? new HostInventory(new HostChestState(this), 27, "Chest") : null;
        lines = isSign(newType) ? new String[] {"", "", "", ""} : null;
        facing = newFacing == null ? BlockFace.NORTH : newFacing;
    }

    @Override
    public synchronized Material getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    @Override
    public synchronized BlockState getState() {
        if (inventory != null) {
            return new HostChestState(this);
        }
        if (lines != null) {
            return new HostSignState(this, lines.clone());
        }
        return new BlockState() {
            @Override
            public Location getLocation() {
                return HostBlock.this.getLocation();
            }

            @Override
            public boolean update() {
                return true;
            }
        };
    }

    @Override
    public synchronized BlockData getBlockData() {
        if (type.name().contains("WALL_SIGN")) {
            return new HostWallSign(facing);
        }
        return new BlockData() {
        };
    }

    /** The chest inventory (same object while the chest stands), or null. */
    public synchronized HostInventory getInventory() {
        return inventory;
    }

    /** A copy of the sign lines, or null when not a sign. */
    public synchronized String[] getLines() {
        return lines == null ? null : lines.clone();
    }

    synchronized boolean writeLines(String[] newLines) {
        if (lines == null) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            lines[i] = i < newLines.length && newLines[i] != null ? newLines[i] : "";
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HostBlock)) {
            return false;
        }
        HostBlock b = (HostBlock) o;
        return b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "HostBlock{" + world.getName() + " " + x + "," + y + "," + z + " " + type
                + (lines != null ? " " + Arrays.toString(lines) : "") + "}";
    }
}
