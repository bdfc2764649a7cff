// Stand-in for the Bukkit API (not the real server): kind of player interaction.
package org.bukkit.event.block;

/** Interaction kinds. */
public enum Action {
    RIGHT_CLICK_BLOCK
}
