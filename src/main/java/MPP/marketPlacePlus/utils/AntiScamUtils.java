package MPP.marketPlacePlus.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * The pattern only strips lowercase codes, so "§A" is left in place. Suspicious patterns match as
 * plain substrings anywhere in a name or lore line. The UUID registry is static, so all callers
 * share it for the whole server run.
 */
public class AntiScamUtils {

    // Pattern to match color codes
    private static final Pattern COLOR_CODE_PATTERN = Pattern.compile("§[0-9a-fk-or]");

    // Suspicious patterns that might indicate scam items
    private static final Set<String> SUSPICIOUS_PATTERNS = new HashSet<>(Arrays.asList(
            "§k",  // Obfuscated text
            "§l§o", // Bold + Italic combination
            "§m",  // Strikethrough
            "§n§o§r", // Underline + Italic + Reset pattern
            "§0§0", // Double black
            "§f§f"  // Double white
    ));

    // Registry to track UUIDs to detect duplicates
    private static final Map<String, Long> ITEM_UUID_REGISTRY = new ConcurrentHashMap<>();
    private static final long UUID_EXPIRY_TIME = 24 * 60 * 60 * 1000; // 24 hours in milliseconds

    /**
     * Checks run in this order and stop at the first hit, so only that reason is logged. Null, air
     * and meta-less items are never suspicious.
     */
    public static boolean isItemSuspicious(ItemStack item, Plugin plugin) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }

        // Check display name and lore for hidden text
        if (hasHiddenText(meta)) {
            logSuspiciousItem(plugin, item, "Hidden text detected");
            return true;
        }

        // Check for illegal enchantments
        if (hasIllegalEnchantments(item)) {
            logSuspiciousItem(plugin, item, "Illegal enchantments detected");
            return true;
        }

        // Check for NBT manipulation
        if (hasSuspiciousNBT(meta)) {
            logSuspiciousItem(plugin, item, "Suspicious NBT data detected");
            return true;
        }

        // Check if item is trying to mimic a different item
        if (isMimickingValuableItem(item, meta)) {
            logSuspiciousItem(plugin, item, "Attempting to mimic valuable item");
            return true;
        }

        // Check for duplicate UUID (if enabled)
        if (plugin.getConfig().getBoolean("protection.duplicate-uuid-detection", true)) {
            // The duplicate check comes last and records the UUID as a side effect, so only items
            // that pass every other check are registered. A missing config entry counts as
            // enabled.
            if (hasDuplicateUUID(item, plugin)) {
                logSuspiciousItem(plugin, item, "Duplicate UUID detected");
                return true;
            }
        }

        return false;
    }

    private static boolean hasHiddenText(ItemMeta meta) {
        // Check display name
        if (meta.hasDisplayName()) {
            String displayName = meta.getDisplayName();
            if (containsSuspiciousPatterns(displayName)) {
                return true;
            }

            if (hasInvisibleCharacters(displayName)) {
                return true;
            }
        }

        // Check lore
        if (meta.hasLore()) {
            for (String line : meta.getLore()) {
                if (containsSuspiciousPatterns(line)) {
                    return true;
                }

                if (hasInvisibleCharacters(line)) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean containsSuspiciousPatterns(String text) {
        // Check for suspicious color code patterns
        for (String pattern : SUSPICIOUS_PATTERNS) {
            if (text.contains(pattern)) {
                return true;
            }
        }

        // Check if text is hidden by color codes only (no visible characters)
        String stripped = COLOR_CODE_PATTERN.matcher(text).replaceAll("");
        // Flags names made only of color codes and whitespace, such as "§a§b". An empty string is
        // not flagged. Uppercase codes survive stripping and count as visible text.
        if (stripped.trim().isEmpty() && !text.isEmpty()) {
            return true; // Text only contains color codes, might be hiding something
        }

        return false;
    }

    private static boolean hasInvisibleCharacters(String text) {
        // Check for invisible characters
        for (char c : text.toCharArray()) {
            // Tabs, newlines and other Unicode whitespace trip this; only the plain space is
            // allowed.
            if (Character.isWhitespace(c) && c != ' ') {
                return true; // Special whitespace characters
            }

            if (Character.isISOControl(c)) {
                return true; // Control characters
            }

            // Check for specific invisible Unicode characters
            if (c == 0x200B || c == 0x200C || c == 0x200D || c == 0xFEFF) {
                return true; // Zero-width characters
            }
        }
        return false;
    }

    private static boolean hasIllegalEnchantments(ItemStack item) {
        Map<Enchantment, Integer> enchants = item.getEnchantments();

        for (Map.Entry<Enchantment, Integer> entry : enchants.entrySet()) {
            Enchantment enchant = entry.getKey();
            int level = entry.getValue();

            // Levels up to twice the enchantment's own maximum pass, so a maximum of 5 allows up
            // to 10.
            int maxLevel = enchant.getMaxLevel() * 2; // Allow up to 2x max level

            if (level > maxLevel) {
                return true;
            }

            if (!enchant.canEnchantItem(item)) {
                return true; // Enchantment cannot be applied to this item type
            }

            // Check for enchantment conflicts
            for (Enchantment other : enchants.keySet()) {
                // Every ordered pair is compared, so any single conflicting pair is enough.
                if (!enchant.equals(other) && enchant.conflictsWith(other)) {
                    return true; // Conflicting enchantments
                }
            }
        }

        return false;
    }

    private static boolean hasSuspiciousNBT(ItemMeta meta) {
        PersistentDataContainer container = meta.getPersistentDataContainer();

        // Check for excessive NBT keys (might indicate manipulation)
        Set<NamespacedKey> keys = container.getKeys();
        // More than 50 keys across all namespaces is flagged on count alone.
        if (keys.size() > 50) {
            return true;
        }

        // Check for known exploit keys
        for (NamespacedKey key : keys) {
            // toString includes the namespace, so a namespace containing one of these words also
            // matches.
            String keyStr = key.toString().toLowerCase();

            // Common exploit patterns
            if (keyStr.contains("exploit") || keyStr.contains("dupe") ||
                    keyStr.contains("hack") || keyStr.contains("cheat")) {
                return true;
            }

            // Check for abnormally large data
            if (container.has(key, PersistentDataType.STRING)) {
                // Only STRING values are measured; other data types are never size-checked.
                String value = container.get(key, PersistentDataType.STRING);
                if (value != null && value.length() > 10000) { // Unusually large string
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean isMimickingValuableItem(ItemStack item, ItemMeta meta) {
        if (!meta.hasDisplayName()) {
            return false;
        }

        // Lowercasing before stripping turns codes like "§A" into ones the pattern removes, and
        // lets the keys below be lowercase.
        String displayName = meta.getDisplayName().toLowerCase();
        String stripped = COLOR_CODE_PATTERN.matcher(displayName).replaceAll("");

        // Check if name suggests a valuable item but material doesn't match
        Map<String, Material> valuableItems = new HashMap<>();
        valuableItems.put("dragon egg", Material.DRAGON_EGG);
        valuableItems.put("nether star", Material.NETHER_STAR);
        valuableItems.put("beacon", Material.BEACON);
        valuableItems.put("elytra", Material.ELYTRA);
        valuableItems.put("totem", Material.TOTEM_OF_UNDYING);
        valuableItems.put("netherite", Material.NETHERITE_INGOT);

        for (Map.Entry<String, Material> entry : valuableItems.entrySet()) {
            // Both conditions must hold: the name contains a keyword and the material is paper,
            // dirt, stick or a glass pane. "Netherite Sword" on a stick is flagged; on a diamond
            // sword it is not.
            if (stripped.contains(entry.getKey()) && item.getType() != entry.getValue()) {
                // Name suggests valuable item but the material is a cheap stand-in
                if (item.getType() == Material.PAPER ||
                        item.getType() == Material.DIRT ||
                        item.getType() == Material.STICK ||
                        item.getType().name().contains("GLASS_PANE")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Works on a clone, so the passed stack is never changed. Null and air come back as the same
     * reference.
     */
    public static ItemStack sanitizeItem(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return item;
        }

        ItemStack sanitized = item.clone();
        ItemMeta meta = sanitized.getItemMeta();

        if (meta == null) {
            return sanitized;
        }

        // Remove hidden characters from display name
        if (meta.hasDisplayName()) {
            String displayName = meta.getDisplayName();
            displayName = removeInvisibleCharacters(displayName);
            meta.setDisplayName(displayName);
        }

        // Remove hidden characters from lore
        if (meta.hasLore()) {
            List<String> lore = meta.getLore();
            List<String> sanitizedLore = new ArrayList<>();

            for (String line : lore) {
                sanitizedLore.add(removeInvisibleCharacters(line));
            }

            meta.setLore(sanitizedLore);
        }

        // The text fixes go onto the stack before the enchantment fixes, which change the stack.
        sanitized.setItemMeta(meta);

        // Remove illegal enchantments
        Map<Enchantment, Integer> enchants = new HashMap<>(sanitized.getEnchantments());
        // Iterates a copy because the loop removes enchantments from the stack being read.
        for (Map.Entry<Enchantment, Integer> entry : enchants.entrySet()) {
            Enchantment enchant = entry.getKey();
            int level = entry.getValue();

            // Cap enchantment levels; one that cannot be applied is removed below instead
            if (level > enchant.getMaxLevel() && enchant.canEnchantItem(sanitized)) {
                sanitized.removeEnchantment(enchant);
                sanitized.addEnchantment(enchant, enchant.getMaxLevel());
            }

            // Remove if cannot be applied to this item
            if (!enchant.canEnchantItem(sanitized)) {
                sanitized.removeEnchantment(enchant);
            }
        }

        return sanitized;
    }

    /**
     * Removes ISO control and zero-width characters only. Other Unicode whitespace that
     * hasInvisibleCharacters flags is kept.
     */
    private static String removeInvisibleCharacters(String text) {
        StringBuilder result = new StringBuilder();

        for (char c : text.toCharArray()) {
            // Skip invisible characters
            if (!Character.isISOControl(c) &&
                    c != 0x200B && c != 0x200C && c != 0x200D && c != 0xFEFF) {
                result.append(c);
            }
        }

        return result.toString();
    }

    private static void logSuspiciousItem(Plugin plugin, ItemStack item, String reason) {
        plugin.getLogger().log(Level.WARNING,
                "Suspicious item detected: " + reason + " - Type: " + item.getType() +
                        ", Name: " + (item.hasItemMeta() && item.getItemMeta().hasDisplayName() ?
                        item.getItemMeta().getDisplayName() : "None"));
    }

    /**
     * Returns false when either side is null, even when both are. Type and amount must match
     * exactly before the similarity check.
     */
    public static boolean verifyItemIntegrity(ItemStack original, ItemStack toCheck) {
        if (original == null || toCheck == null) {
            return false;
        }

        // Check material
        if (original.getType() != toCheck.getType()) {
            return false;
        }

        // Check amount
        if (original.getAmount() != toCheck.getAmount()) {
            return false;
        }

        // Check if they're similar using ItemUtils
        return ItemUtils.isSimilarItem(original, toCheck);
    }

    /**
     * Items without the tag never count as duplicates. Every call also sweeps expired entries and
     * stamps this UUID with the current time.
     */
    private static boolean hasDuplicateUUID(ItemStack item, Plugin plugin) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;

        PersistentDataContainer container = meta.getPersistentDataContainer();
        NamespacedKey uuidKey = new NamespacedKey(plugin, "item_uuid");

        // Check if item has a UUID tag
        if (!container.has(uuidKey, PersistentDataType.STRING)) {
            return false; // No UUID tag, assume legitimate
        }

        String itemUUID = container.get(uuidKey, PersistentDataType.STRING);
        if (itemUUID == null || itemUUID.isEmpty()) {
            return false;
        }

        // Clean expired UUIDs
        cleanExpiredUUIDs();

        // Check if this UUID has been seen recently
        Long lastSeen = ITEM_UUID_REGISTRY.get(itemUUID);
        long now = System.currentTimeMillis();

        if (lastSeen != null) {
            // Only a repeat within 500 ms counts. At 600 ms the item passes and the timestamp is
            // refreshed, so sightings spaced 600 ms apart never trip this.
            long timeDiff = now - lastSeen;

            // If item has same UUID within 500ms, it's likely duped
            if (timeDiff < 500) {
                return true;
            }
        }

        // Register this UUID
        ITEM_UUID_REGISTRY.put(itemUUID, now);
        return false;
    }

    public static void assignItemUUID(ItemStack item, Plugin plugin) {
        if (item == null || item.getType() == Material.AIR) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        PersistentDataContainer container = meta.getPersistentDataContainer();
        NamespacedKey uuidKey = new NamespacedKey(plugin, "item_uuid");

        // Only assign if doesn't have one
        if (!container.has(uuidKey, PersistentDataType.STRING)) {
            // An existing tag is never replaced, so copies of a tagged stack keep sharing one
            // UUID.
            String newUUID = UUID.randomUUID().toString();
            container.set(uuidKey, PersistentDataType.STRING, newUUID);
            // getItemMeta returns a copy, so the tag sticks only once the meta is set back on the
            // stack.
            item.setItemMeta(meta);
        }
    }

    private static void registerItemUUID(String uuid) {
        ITEM_UUID_REGISTRY.put(uuid, System.currentTimeMillis());
    }

    /**
     * Runs on every duplicate check as well as on the hourly timer.
     */
    private static void cleanExpiredUUIDs() {
        long currentTime = System.currentTimeMillis();
        ITEM_UUID_REGISTRY.entrySet().removeIf(entry ->
                currentTime - entry.getValue() > UUID_EXPIRY_TIME);
    }

    public static void clearItemUUID(ItemStack item, Plugin plugin) {
        if (item == null || item.getType() == Material.AIR) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        PersistentDataContainer container = meta.getPersistentDataContainer();
        NamespacedKey uuidKey = new NamespacedKey(plugin, "item_uuid");

        if (container.has(uuidKey, PersistentDataType.STRING)) {
            String itemUUID = container.get(uuidKey, PersistentDataType.STRING);

            // Remove from registry
            if (itemUUID != null) {
                // With the entry gone, the next check of this UUID starts with no earlier
                // timestamp.
                ITEM_UUID_REGISTRY.remove(itemUUID);
            }

            container.remove(uuidKey);
            item.setItemMeta(meta);
        }
    }

    // Compares items while ignoring their UUID tags and amounts
    public static boolean isSimilarIgnoreUUID(ItemStack item1, ItemStack item2, Plugin plugin) {
        if (item1 == null || item2 == null) {
            // True only when both are null.
            return item1 == item2;
        }

        if (item1.getType() != item2.getType()) {
            return false;
        }

        // Clone items to avoid modifying originals
        ItemStack clone1 = item1.clone();
        ItemStack clone2 = item2.clone();

        // Clear UUIDs for comparison, leaving the UUID registry as it is
        NamespacedKey uuidKey = new NamespacedKey(plugin, "item_uuid");
        for (ItemStack clone : new ItemStack[]{clone1, clone2}) {
            ItemMeta meta = clone.getItemMeta();
            if (meta != null) {
                meta.getPersistentDataContainer().remove(uuidKey);
                clone.setItemMeta(meta);
            }
        }

        // Reset amounts to 1 for comparison
        clone1.setAmount(1);
        clone2.setAmount(1);

        return clone1.isSimilar(clone2);
    }

    public static void clearUUIDRegistry() {
        ITEM_UUID_REGISTRY.clear();
    }

    public static void scheduleUUIDCleanup(Plugin plugin) {
        // At 20 ticks per second, 72,000 ticks is one hour. This sweep runs off the main thread.
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin,
                () -> cleanExpiredUUIDs(),
                20L * 60 * 60, // Start after 1 hour
                20L * 60 * 60  // Repeat every hour
        );
    }
}
