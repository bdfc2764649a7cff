// Stand-in for the Bukkit API (not the real server): the enchantments the console host and tests use.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

/** An enchantment type with a maximum level and the items it applies to. */
public final class Enchantment {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    private static boolean named(Material m, String... suffixes) {
        for (String s : suffixes) {
            if (m.name().endsWith(s) || m.name().equals(s)) {
                return true;
            }
        }
        return false;
    }

    private static final String[] SWORDS = {"_SWORD", "_AXE"};
    private static final String[] TOOLS = {"_PICKAXE", "_SHOVEL", "_AXE", "_HOE"};
    private static final String[] ARMOUR = {"_HELMET", "_CHESTPLATE", "_LEGGINGS", "_BOOTS"};

    public static final Enchantment SHARPNESS = new Enchantment("sharpness", 5, m -> named(m, SWORDS));
    public static final Enchantment FIRE_ASPECT = new Enchantment("fire_aspect", 2, m -> named(m, "_SWORD"));
    public static final Enchantment PROTECTION = new Enchantment("protection", 4, m -> named(m, ARMOUR));
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency", 5, m -> named(m, TOOLS));
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking", 3,
            m -> named(m, "_SWORD", "_PICKAXE", "_SHOVEL", "_AXE", "_HOE", "_HELMET", "_CHESTPLATE", "_LEGGINGS",
                    "_BOOTS", "ELYTRA", "SHIELD"));

    private final NamespacedKey key;
    private final int maxLevel;
    private final Predicate<Material> target;

    private Enchantment(String key, int maxLevel, Predicate<Material> target) {
        this.key = new NamespacedKey("minecraft", key);
        this.maxLevel = maxLevel;
        this.target = target;
        BY_KEY.put(this.key, this);
    }

    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /** Whether this enchantment applies to the item's type. */
    public boolean canEnchantItem(ItemStack item) {
        return item != null && target.test(item.getType());
    }

    /** True for the same enchantment; none of the five listed here conflict with each other. */
    public boolean conflictsWith(Enchantment other) {
        return other == this;
    }

    @Deprecated
    public static Enchantment getByKey(NamespacedKey key) {
        return BY_KEY.get(key);
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
