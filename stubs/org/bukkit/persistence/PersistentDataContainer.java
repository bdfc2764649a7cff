// Stand-in for the Bukkit API (not the real server): namespaced custom data on item meta.
package org.bukkit.persistence;

import java.util.Set;
import org.bukkit.NamespacedKey;

/** Custom data keyed by NamespacedKey. */
public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    /** The value, or null when absent. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    Set<NamespacedKey> getKeys();

    void remove(NamespacedKey key);
}
