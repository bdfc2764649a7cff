// Stand-in for the Bukkit API (not the real server): display data of an item (host.HostItemMeta).
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataContainer;

/** Item meta; always a copy, applied back with ItemStack.setItemMeta. */
public interface ItemMeta {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    /** A mutable copy of the lore, or null when there is none. */
    List<String> getLore();

    void setLore(List<String> lore);

    Map<Enchantment, Integer> getEnchants();

    PersistentDataContainer getPersistentDataContainer();
}
