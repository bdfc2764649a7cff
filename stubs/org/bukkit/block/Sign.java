// Stand-in for the Bukkit API (not the real server): sign block state with four text lines.
package org.bukkit.block;

/** A sign; line edits reach the block on {@link #update()}. */
public interface Sign extends BlockState {
    @Deprecated
    String getLine(int index);

    @Deprecated
    void setLine(int index, String line);
}
