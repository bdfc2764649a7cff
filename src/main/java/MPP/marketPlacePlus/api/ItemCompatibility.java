/*
 * Gives items from other item plugins a stable identifier. The static initializer registers one
 * anonymous ItemProvider each for MMOItems, ItemsAdder, Oraxen and MythicMobs, but only for the
 * plugins installed when this class is first used; other code can add providers through
 * registerProvider. The public lookups walk the provider map and return the first match, and
 * getEnhancedItemKey falls back to the vanilla key from ItemUtils. Each built-in id is prefixed
 * with a lowercase namespace. A provider that throws logs a warning and reports the item as not
 * custom.
 */
package MPP.marketPlacePlus.api;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public class ItemCompatibility {
    
    /**
     * Keyed by provider name, so registering an existing name replaces it. HashMap iteration order
     * is unspecified, so if two providers recognize the same item, which one answers first is not
     * defined.
     */
    private static final Map<String, ItemProvider> providers = new HashMap<>();
    
    static {
        // Register MMOItems support
        registerMMOItemsSupport();
        
        // Register ItemsAdder support
        registerItemsAdderSupport();
        
        // Register Oraxen support
        registerOraxenSupport();
        
        // Register MythicMobs support
        registerMythicMobsSupport();
    }
    
    /**
     * Called from the static initializer, so MMOItems is looked for only once. If MMOItems is
     * enabled after this class is first used, no provider is added for it.
     */
    private static void registerMMOItemsSupport() {
        if (Bukkit.getPluginManager().getPlugin("MMOItems") != null) {
            providers.put("MMOItems", new ItemProvider() {
                @Override
                public String getItemId(ItemStack item) {
                    try {
                        ItemMeta meta = item.getItemMeta();
                        if (meta == null) return null;
                        
                        org.bukkit.persistence.PersistentDataContainer container = 
                                meta.getPersistentDataContainer();
                        org.bukkit.NamespacedKey typeKey = new org.bukkit.NamespacedKey("mmoitems", "item_type");
                        org.bukkit.NamespacedKey idKey = new org.bukkit.NamespacedKey("mmoitems", "item_id");
                        
                        // The id needs both the type and the id tags from the item's persistent
                        // data container.
                        String type = container.get(typeKey, org.bukkit.persistence.PersistentDataType.STRING);
                        String id = container.get(idKey, org.bukkit.persistence.PersistentDataType.STRING);
                        
                        if (type != null && id != null) {
                            // For example, a type tag "SWORD" and an id tag "CUTLASS" produce
                            // "mmoitems:SWORD:CUTLASS".
                            return "mmoitems:" + type + ":" + id;
                        }
                    } catch (Exception e) {
                        // Any exception, including one from a null item, is logged and treated as
                        // "not an MMOItems item".
                        logError("MMOItems", e);
                    }
                    return null;
                }
                
                @Override
                public String getItemName(ItemStack item) {
                    ItemMeta meta = item.getItemMeta();
                    // All four built-in providers return the display name, or null when there is
                    // none. None of the static lookups in this class call it.
                    return meta != null && meta.hasDisplayName() ? meta.getDisplayName() : null;
                }
                
                @Override
                public Map<String, Object> getItemData(ItemStack item) {
                    Map<String, Object> data = new HashMap<>();
                    // Returns an empty map when the item is not recognized; getCustomItemData
                    // reads an empty map as "not this provider".
                    String itemId = getItemId(item);
                    if (itemId != null) {
                        data.put("plugin", "MMOItems");
                        data.put("id", itemId);
                    }
                    return data;
                }
                
                @Override
                public boolean isCustomItem(ItemStack item) {
                    // Runs the full id lookup again rather than caching the result.
                    return getItemId(item) != null;
                }
            });
        }
    }
    
    private static void registerItemsAdderSupport() {
        if (Bukkit.getPluginManager().getPlugin("ItemsAdder") != null) {
            providers.put("ItemsAdder", new ItemProvider() {
                @Override
                public String getItemId(ItemStack item) {
                    try {
                        // Reflection avoids a compile-time dependency on ItemsAdder. The class and
                        // method lookups are repeated on every call.
                        Class<?> apiClass = Class.forName("dev.lone.itemsadder.api.CustomStack");
                        java.lang.reflect.Method byItemStack = apiClass.getMethod("byItemStack", ItemStack.class);
                        java.lang.reflect.Method getNamespacedID = apiClass.getMethod("getNamespacedID");
                        
                        // A static method is invoked with a null receiver. A null result means the
                        // stack is not an ItemsAdder item.
                        Object customStack = byItemStack.invoke(null, item);
                        if (customStack != null) {
                            // The namespaced id is appended after the prefix, so an id "ns:ruby"
                            // becomes "itemsadder:ns:ruby".
                            return "itemsadder:" + getNamespacedID.invoke(customStack);
                        }
                    } catch (Exception e) {
                        logError("ItemsAdder", e);
                    }
                    return null;
                }
                
                @Override
                public String getItemName(ItemStack item) {
                    ItemMeta meta = item.getItemMeta();
                    return meta != null && meta.hasDisplayName() ? meta.getDisplayName() : null;
                }
                
                @Override
                public Map<String, Object> getItemData(ItemStack item) {
                    Map<String, Object> data = new HashMap<>();
                    String itemId = getItemId(item);
                    if (itemId != null) {
                        data.put("plugin", "ItemsAdder");
                        data.put("id", itemId);
                    }
                    return data;
                }
                
                @Override
                public boolean isCustomItem(ItemStack item) {
                    return getItemId(item) != null;
                }
            });
        }
    }
    
    private static void registerOraxenSupport() {
        if (Bukkit.getPluginManager().getPlugin("Oraxen") != null) {
            providers.put("Oraxen", new ItemProvider() {
                @Override
                public String getItemId(ItemStack item) {
                    try {
                        // Reflection again, looked up on every call. A missing class or method
                        // ends in the catch and yields null.
                        Class<?> apiClass = Class.forName("io.th0rgal.oraxen.api.OraxenItems");
                        java.lang.reflect.Method getIdByItem = apiClass.getMethod("getIdByItem", ItemStack.class);
                        
                        Object id = getIdByItem.invoke(null, item);
                        if (id != null) {
                            // An Oraxen id "ruby" becomes "oraxen:ruby".
                            return "oraxen:" + id;
                        }
                    } catch (Exception e) {
                        logError("Oraxen", e);
                    }
                    return null;
                }
                
                @Override
                public String getItemName(ItemStack item) {
                    ItemMeta meta = item.getItemMeta();
                    return meta != null && meta.hasDisplayName() ? meta.getDisplayName() : null;
                }
                
                @Override
                public Map<String, Object> getItemData(ItemStack item) {
                    Map<String, Object> data = new HashMap<>();
                    String itemId = getItemId(item);
                    if (itemId != null) {
                        data.put("plugin", "Oraxen");
                        data.put("id", itemId);
                    }
                    return data;
                }
                
                @Override
                public boolean isCustomItem(ItemStack item) {
                    return getItemId(item) != null;
                }
            });
        }
    }
    
    private static void registerMythicMobsSupport() {
        if (Bukkit.getPluginManager().getPlugin("MythicMobs") != null) {
            providers.put("MythicMobs", new ItemProvider() {
                @Override
                public String getItemId(ItemStack item) {
                    try {
                        ItemMeta meta = item.getItemMeta();
                        if (meta == null) return null;
                        
                        org.bukkit.persistence.PersistentDataContainer container = 
                                meta.getPersistentDataContainer();
                        // A single tag decides whether the item is recognized, unlike the two tags
                        // MMOItems needs.
                        org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey("mythicmobs", "type");
                        
                        String type = container.get(key, org.bukkit.persistence.PersistentDataType.STRING);
                        if (type != null) {
                            // A type tag "SkeletonKingSword" becomes
                            // "mythicmobs:SkeletonKingSword".
                            return "mythicmobs:" + type;
                        }
                    } catch (Exception e) {
                        logError("MythicMobs", e);
                    }
                    return null;
                }
                
                @Override
                public String getItemName(ItemStack item) {
                    ItemMeta meta = item.getItemMeta();
                    return meta != null && meta.hasDisplayName() ? meta.getDisplayName() : null;
                }
                
                @Override
                public Map<String, Object> getItemData(ItemStack item) {
                    Map<String, Object> data = new HashMap<>();
                    String itemId = getItemId(item);
                    if (itemId != null) {
                        data.put("plugin", "MythicMobs");
                        data.put("id", itemId);
                    }
                    return data;
                }
                
                @Override
                public boolean isCustomItem(ItemStack item) {
                    return getItemId(item) != null;
                }
            });
        }
    }
    
    /**
     * Get custom item ID from various plugins
     * @param item ItemStack to check
     * @return Custom item ID or null if not a custom item
     */
    public static String getCustomItemId(ItemStack item) {
        // Returns the first non-null id from the providers, and null when no provider is
        // registered or none recognizes the item.
        for (ItemProvider provider : providers.values()) {
            String id = provider.getItemId(item);
            if (id != null) {
                return id;
            }
        }
        return null;
    }
    
    /**
     * Check if item is a custom item from any supported plugin
     * @param item ItemStack to check
     * @return true if it's a custom item
     */
    public static boolean isCustomItem(ItemStack item) {
        // Stops at the first provider that claims the item. Each check runs that provider's full
        // id lookup.
        for (ItemProvider provider : providers.values()) {
            if (provider.isCustomItem(item)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Get custom item data from various plugins
     * @param item ItemStack to check
     * @return Map containing custom item data
     */
    public static Map<String, Object> getCustomItemData(ItemStack item) {
        for (ItemProvider provider : providers.values()) {
            // Relies on every provider returning a non-null map, since isEmpty is called on the
            // result directly.
            Map<String, Object> data = provider.getItemData(item);
            if (!data.isEmpty()) {
                return data;
            }
        }
        // A new empty map is returned when nothing matches, never null.
        return new HashMap<>();
    }
    
    /**
     * Get enhanced item key including custom item support
     * @param item ItemStack to get key for
     * @return Item key for pricing/storage
     */
    public static String getEnhancedItemKey(ItemStack item) {
        String customId = getCustomItemId(item);
        // A custom id takes priority, so a custom item gets a key like "oraxen:ruby" instead of
        // the key for its base material, and is priced and stored apart from it.
        if (customId != null) {
            return customId;
        }
        
        // Fall back to vanilla item key
        return MPP.marketPlacePlus.utils.ItemUtils.getItemKey(item);
    }
    
    /**
     * Register custom item provider
     * @param name Provider name
     * @param provider Item provider implementation
     */
    public static void registerProvider(String name, ItemProvider provider) {
        // Calling this first runs the static initializer, so the built-in providers already exist.
        // Registering under a built-in name such as "Oraxen" replaces that provider.
        providers.put(name, provider);
    }
    
    /**
     * Log compatibility error
     */
    private static void logError(String plugin, Exception e) {
        // Finds the logger by plugin name. If no plugin with that name is loaded, the error is
        // dropped silently. Only the exception message is logged, without a stack trace.
        Plugin marketPlacePlus = Bukkit.getPluginManager().getPlugin("MarketPlacePlus");
        if (marketPlacePlus != null) {
            marketPlacePlus.getLogger().log(
                java.util.logging.Level.WARNING,
                "Error accessing " + plugin + " API: " + e.getMessage()
            );
        }
    }
    
    /**
     * Interface for custom item providers
     */
    public interface ItemProvider {
        /**
         * Returns null when the item is not recognized. getItemData should return a non-null map
         * that is empty in the same case, because the lookups above depend on that.
         */
        String getItemId(ItemStack item);
        String getItemName(ItemStack item);
        java.util.Map<String, Object> getItemData(ItemStack item);
        boolean isCustomItem(ItemStack item);
    }
}
