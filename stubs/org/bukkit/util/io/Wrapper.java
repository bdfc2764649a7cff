// Stand-in for the Bukkit API (not the real server): serialized form of an ItemStack inside Bukkit object streams.
package org.bukkit.util.io;

import java.io.Serializable;
import java.util.Map;

/** Holds an ItemStack's serialize() map. */
final class Wrapper implements Serializable {
    private static final long serialVersionUID = 1L;
    final Map<String, Object> map;

    Wrapper(Map<String, Object> map) {
        this.map = map;
    }
}
