// Stand-in for the Bukkit API (not the real server): block data (only WallSign has members here).
package org.bukkit.block.data;

/** Block data of a block. */
public interface BlockData {
}
