// Stand-in for the server (not a real Bukkit server): item meta with name, lore, enchantments and persistent data.
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/** Meta of an item; ItemStack keeps its own copy and hands out copies. */
public class HostItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private HostPersistentDataContainer pdc = new HostPersistentDataContainer();

    /** A fresh meta for the type: SkullMeta for PLAYER_HEAD. */
    public static HostItemMeta create(Material type) {
        // Only PLAYER_HEAD gets skull meta and every other type, AIR included, gets plain meta
        // here; Bukkit's item factory also gives skull meta to the other head and skull types,
        // gives special metas to types such as books, potions and banners, and returns null for
        // AIR.
        return type == Material.PLAYER_HEAD ? new HostSkullMeta() : new HostItemMeta();
    }

    /** A deep copy shaped for the type (skull owner kept only for heads). */
    public HostItemMeta copyFor(Material type) {
        HostItemMeta c = create(type);
        c.displayName = displayName;
        c.lore = lore == null ? null : new ArrayList<>(lore);
        c.enchants.putAll(enchants);
        c.pdc = pdc.copy();
        if (c instanceof HostSkullMeta && this instanceof HostSkullMeta) {
            ((HostSkullMeta) c).copyOwner((HostSkullMeta) this);
        }
        return c;
    }

    public boolean isEmpty() {
        return displayName == null && lore == null && enchants.isEmpty() && pdc.isEmpty() && ownerKey() == null;
    }

    /** Skull owner identity for equality; null for plain meta. */
    protected String ownerKey() {
        return null;
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name == null || name.isEmpty() ? null : name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> newLore) {
        lore = newLore == null || newLore.isEmpty() ? null : new ArrayList<>(newLore);
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    public void putEnchant(Enchantment ench, int level) {
        enchants.put(ench, level);
    }

    /** Removes an enchantment; returns the old level or 0. */
    public int removeEnchant(Enchantment ench) {
        // Returns the old level, or 0 when the enchantment was absent, while Bukkit's
        // ItemMeta.removeEnchant returns a boolean.
        Integer old = enchants.remove(ench);
        return old == null ? 0 : old;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return pdc;
    }

    /** Equal metas; null counts as an empty meta. */
    public static boolean same(HostItemMeta a, HostItemMeta b) {
        boolean aEmpty = a == null || a.isEmpty();
        boolean bEmpty = b == null || b.isEmpty();
        if (aEmpty || bEmpty) {
            return aEmpty && bEmpty;
        }
        return a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HostItemMeta)) {
            return false;
        }
        HostItemMeta m = (HostItemMeta) o;
        return Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && enchants.equals(m.enchants) && pdc.equals(m.pdc) && Objects.equals(ownerKey(), m.ownerKey());
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, pdc, ownerKey());
    }

    /** Ordered plain form (keys sorted), so equal metas serialize identically. */
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        if (displayName != null) {
            out.put("display-name", displayName);
        }
        if (lore != null) {
            out.put("lore", new ArrayList<>(lore));
        }
        if (!enchants.isEmpty()) {
            Map<String, Object> e = new LinkedHashMap<>();
            enchants.entrySet().stream().sorted(Comparator.comparing(x -> x.getKey().getKey().toString()))
                    .forEach(x -> e.put(x.getKey().getKey().toString(), x.getValue()));
            out.put("enchants", e);
        }
        if (!pdc.isEmpty()) {
            Map<String, Object> p = new LinkedHashMap<>();
            pdc.values.entrySet().stream().sorted(Comparator.comparing(x -> x.getKey().toString()))
                    .forEach(x -> p.put(x.getKey().toString(), x.getValue()));
            out.put("PublicBukkitValues", p);
        }
        if (this instanceof HostSkullMeta && ownerKey() != null) {
            out.put("skull-owner", ((HostSkullMeta) this).serializeOwner());
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public static HostItemMeta deserialize(Material type, Map<String, Object> map) {
        HostItemMeta m = create(type);
        m.displayName = (String) map.get("display-name");
        if (map.get("lore") instanceof List) {
            m.lore = new ArrayList<>((List<String>) map.get("lore"));
        }
        if (map.get("enchants") instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) map.get("enchants")).entrySet()) {
                String[] k = e.getKey().split(":", 2);
                Enchantment ench = Enchantment.getByKey(new NamespacedKey(k[0], k[1]));
                if (ench == null) {
                    throw new IllegalArgumentException("Unknown enchantment " + e.getKey());
                }
                m.enchants.put(ench, ((Number) e.getValue()).intValue());
            }
        }
        if (map.get("PublicBukkitValues") instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) map.get("PublicBukkitValues")).entrySet()) {
                String[] k = e.getKey().split(":", 2);
                m.pdc.values.put(new NamespacedKey(k[0], k[1]), e.getValue());
            }
        }
        if (m instanceof HostSkullMeta && map.get("skull-owner") instanceof Map) {
            Map<String, Object> o = (Map<String, Object>) map.get("skull-owner");
            ((HostSkullMeta) m).setOwner(o.get("uuid") == null ? null : UUID.fromString((String) o.get("uuid")),
                    (String) o.get("name"));
        }
        return m;
    }

    @Override
    public String toString() {
        return "meta" + serialize();
    }
}
