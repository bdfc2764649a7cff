// Stand-in for the Bukkit API (not the real server): a stack of items with optional meta.
package org.bukkit.inventory;

import host.HostItemMeta;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/** Type, amount and meta; clone() is deep and getItemMeta() returns a copy. */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private HostItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy of the meta (a SkullMeta for PLAYER_HEAD), or null for AIR. */
    public ItemMeta getItemMeta() {
        if (!type.isItem()) {
            return null;
        }
        return meta == null ? HostItemMeta.create(type) : meta.copyFor(type);
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (!type.isItem()) {
            return false;
        }
        meta = ((HostItemMeta) itemMeta).copyFor(type);
        return true;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Collections.emptyMap() : Collections.unmodifiableMap(meta.getEnchants());
    }

    public int getEnchantmentLevel(Enchantment ench) {
        return meta == null ? 0 : meta.getEnchants().getOrDefault(ench, 0);
    }

    /** Adds an enchantment the item's type accepts, at a level from 1 to the maximum. */
    public void addEnchantment(Enchantment ench, int level) {
        if (level < 1 || level > ench.getMaxLevel()) {
            throw new IllegalArgumentException("Enchantment level is either too low or too high (given " + level
                    + ", bounds are 1 to " + ench.getMaxLevel() + ")");
        }
        if (!ench.canEnchantItem(this)) {
            throw new IllegalArgumentException("Specified enchantment cannot be applied to this itemstack");
        }
        if (meta == null) {
            meta = HostItemMeta.create(type);
        }
        meta.putEnchant(ench, level);
    }

    /** Removes the enchantment; returns its previous level (0 if absent). */
    public int removeEnchantment(Enchantment ench) {
        return meta == null ? 0 : meta.removeEnchant(ench);
    }

    /** Same type and meta; the amount is ignored. */
    public boolean isSimilar(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (stack == this) {
            return true;
        }
        return type == stack.type && HostItemMeta.same(meta, stack.meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.copyFor(type);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ItemStack && amount == ((ItemStack) obj).amount && isSimilar((ItemStack) obj);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * type.hashCode() + amount) + (hasItemMeta() ? meta.hashCode() : 0);
    }

    /** Type, amount (when not 1) and meta as plain ordered maps, lists and strings. */
    public Map<String, Object> serialize() {
        // In this stub the meta goes in as a plain map built by the host meta, whereas Bukkit
        // stores the ItemMeta object itself and also writes a data-version entry.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("type", type.name());
        if (amount != 1) {
            result.put("amount", amount);
        }
        if (hasItemMeta()) {
            result.put("meta", meta.serialize());
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> args) {
        // Only type, amount and a map-valued meta are read here; Bukkit also handles the
        // data-version and legacy damage entries and expects the meta as an ItemMeta object.
        Material type = Material.valueOf((String) args.get("type"));
        int amount = args.containsKey("amount") ? ((Number) args.get("amount")).intValue() : 1;
        ItemStack stack = new ItemStack(type, amount);
        if (args.get("meta") instanceof Map) {
            stack.meta = HostItemMeta.deserialize(type, (Map<String, Object>) args.get("meta"));
        }
        return stack;
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
