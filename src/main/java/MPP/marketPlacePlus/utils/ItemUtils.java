/*
 * Static helpers that turn item stacks into display names, price-history keys, category keys and
 * Base64 storage text (and back), check whether a player's storage slots can take an amount, and
 * format the time left before an expiry. The name sets below hold no changing state and are read
 * only by categoryOf, which tries them together with suffix, prefix and substring tests in a fixed
 * order, so an earlier rule wins. SearchHelper.matchesAny also calls categoryOf for its "#KEY"
 * group patterns, so these category keys must match the ones written there.
 */
package MPP.marketPlacePlus.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Static helpers for item names, price keys, categories, storage text and inventory space.
 */
public class ItemUtils {

    /**
     * Checked before the armour, decorative and block rules, so DRAGON_HEAD is RARE rather than
     * DECORATIVE through "_HEAD", and NETHERITE_BLOCK is RARE rather than BLOCKS through "_BLOCK".
     */
    private static final Set<String> RARE = Set.of("NETHER_STAR", "DRAGON_EGG", "DRAGON_HEAD", "ELYTRA",
            "TOTEM_OF_UNDYING", "BEACON", "CONDUIT", "HEART_OF_THE_SEA", "ENCHANTED_GOLDEN_APPLE",
            "END_CRYSTAL", "HEAVY_CORE", "TRIAL_KEY", "OMINOUS_TRIAL_KEY", "NETHERITE_BLOCK");
    private static final Set<String> MUSIC = Set.of("JUKEBOX", "NOTE_BLOCK", "GOAT_HORN");
    private static final Set<String> WEAPONS = Set.of("BOW", "CROSSBOW", "TRIDENT", "MACE", "ARROW",
            "SPECTRAL_ARROW", "TIPPED_ARROW");
    /**
     * Armour names that the suffix tests in categoryOf would miss; WOLF_ARMOR does not end in
     * "_HORSE_ARMOR".
     */
    private static final Set<String> ARMOR = Set.of("SHIELD", "TURTLE_HELMET", "WOLF_ARMOR");
    private static final Set<String> TRANSPORT = Set.of("MINECART", "SADDLE", "RAIL");
    /**
     * Raw foods and potions; cooked foods, stews and soups are caught by the prefix and suffix
     * tests instead.
     */
    private static final Set<String> CONSUMABLES = Set.of("APPLE", "GOLDEN_APPLE", "BREAD", "CAKE", "COOKIE",
            "PUMPKIN_PIE", "MELON_SLICE", "GLISTERING_MELON_SLICE", "BEEF", "PORKCHOP", "CHICKEN", "MUTTON",
            "RABBIT", "COD", "SALMON", "TROPICAL_FISH", "PUFFERFISH", "CARROT", "GOLDEN_CARROT", "POTATO",
            "BAKED_POTATO", "POISONOUS_POTATO", "BEETROOT", "DRIED_KELP", "SWEET_BERRIES", "GLOW_BERRIES",
            "CHORUS_FRUIT", "HONEY_BOTTLE", "MILK_BUCKET", "POTION", "SPLASH_POTION", "LINGERING_POTION",
            "OMINOUS_BOTTLE", "EXPERIENCE_BOTTLE");
    /**
     * Tested after CONSUMABLES, so MILK_BUCKET stays a consumable while other "_BUCKET" items
     * become TOOLS.
     */
    private static final Set<String> TOOLS = Set.of("BUCKET", "SHEARS", "FLINT_AND_STEEL", "FISHING_ROD",
            "COMPASS", "RECOVERY_COMPASS", "CLOCK", "SPYGLASS", "BRUSH", "LEAD", "CARROT_ON_A_STICK",
            "WARPED_FUNGUS_ON_A_STICK");
    private static final Set<String> REDSTONE = Set.of("REPEATER", "COMPARATOR", "PISTON", "STICKY_PISTON",
            "OBSERVER", "HOPPER", "DROPPER", "DISPENSER", "LEVER", "TRIPWIRE_HOOK", "DAYLIGHT_DETECTOR", "TARGET",
            "TNT", "SCULK_SENSOR", "CALIBRATED_SCULK_SENSOR", "CRAFTER", "LIGHTNING_ROD", "TRAPPED_CHEST");
    private static final Set<String> MOB_DROPS = Set.of("BONE", "BONE_MEAL", "STRING", "SPIDER_EYE",
            "FERMENTED_SPIDER_EYE", "ROTTEN_FLESH", "GUNPOWDER", "ENDER_PEARL", "ENDER_EYE", "BLAZE_ROD",
            "BLAZE_POWDER", "GHAST_TEAR", "SLIME_BALL", "MAGMA_CREAM", "LEATHER", "FEATHER", "RABBIT_HIDE",
            "RABBIT_FOOT", "INK_SAC", "GLOW_INK_SAC", "PHANTOM_MEMBRANE", "SHULKER_SHELL", "PRISMARINE_SHARD",
            "PRISMARINE_CRYSTALS", "NAUTILUS_SHELL", "SCUTE", "TURTLE_SCUTE", "ARMADILLO_SCUTE", "BREEZE_ROD",
            "EGG", "WIND_CHARGE");
    /**
     * Exact names, so NETHER_BRICK is a material while NETHER_BRICKS reaches BLOCKS through the
     * "BRICKS" part, and GLOWSTONE_DUST is kept from matching "STONE".
     */
    private static final Set<String> MATERIALS = Set.of("DIAMOND", "EMERALD", "LAPIS_LAZULI", "QUARTZ", "COAL",
            "CHARCOAL", "AMETHYST_SHARD", "NETHERITE_SCRAP", "STICK", "FLINT", "CLAY_BALL", "BRICK", "NETHER_BRICK",
            "PAPER", "BOOK", "GLOWSTONE_DUST", "SUGAR", "BOWL", "ECHO_SHARD", "RESIN_BRICK");
    /**
     * MOSS_BLOCK and MOSS_CARPET are listed here so they are NATURE before the "_CARPET" and
     * "_BLOCK" rules can claim them.
     */
    private static final Set<String> NATURE = Set.of("DANDELION", "POPPY", "BLUE_ORCHID", "ALLIUM", "AZURE_BLUET",
            "OXEYE_DAISY", "CORNFLOWER", "LILY_OF_THE_VALLEY", "WITHER_ROSE", "SUNFLOWER", "LILAC", "ROSE_BUSH",
            "PEONY", "TORCHFLOWER", "PITCHER_PLANT", "SHORT_GRASS", "GRASS", "TALL_GRASS", "FERN", "LARGE_FERN",
            "DEAD_BUSH", "CACTUS", "SUGAR_CANE", "BAMBOO", "KELP", "SEAGRASS", "LILY_PAD", "WHEAT", "PUMPKIN",
            "MELON", "COCOA_BEANS", "AZALEA", "FLOWERING_AZALEA", "SPORE_BLOSSOM", "MOSS_BLOCK", "MOSS_CARPET",
            "HANGING_ROOTS", "GLOW_LICHEN", "NETHER_WART", "HONEYCOMB", "VINE", "SEA_PICKLE", "CHORUS_FLOWER");
    private static final Set<String> DECORATIVE = Set.of("PAINTING", "ITEM_FRAME", "GLOW_ITEM_FRAME",
            "ARMOR_STAND", "FLOWER_POT", "CANDLE", "GLASS_PANE", "LANTERN", "SOUL_LANTERN", "DECORATED_POT",
            "END_ROD", "CHAIN");
    private static final Set<String> UTILITY = Set.of("CRAFTING_TABLE", "FURNACE", "BLAST_FURNACE", "SMOKER",
            "ANVIL", "CHIPPED_ANVIL", "DAMAGED_ANVIL", "ENCHANTING_TABLE", "BREWING_STAND", "CAULDRON",
            "GRINDSTONE", "STONECUTTER", "LOOM", "CARTOGRAPHY_TABLE", "FLETCHING_TABLE", "SMITHING_TABLE",
            "COMPOSTER", "BARREL", "CHEST", "ENDER_CHEST", "SHULKER_BOX", "BELL", "LECTERN", "RESPAWN_ANCHOR",
            "LODESTONE", "TORCH", "SOUL_TORCH", "LADDER", "SCAFFOLDING", "BEEHIVE", "BEE_NEST", "CAMPFIRE",
            "SOUL_CAMPFIRE", "WRITABLE_BOOK", "WRITTEN_BOOK", "MAP", "FILLED_MAP", "BUNDLE", "FIREWORK_ROCKET",
            "VAULT", "TRIAL_SPAWNER");
    /**
     * Exact names for blocks whose names contain none of the BLOCK_PARTS strings, such as DIRT or
     * SAND.
     */
    private static final Set<String> BLOCKS = Set.of("STONE", "COBBLESTONE", "DIRT", "COARSE_DIRT", "ROOTED_DIRT",
            "GRASS_BLOCK", "PODZOL", "MYCELIUM", "MUD", "SAND", "RED_SAND", "GRAVEL", "CLAY", "GLASS", "TINTED_GLASS",
            "OBSIDIAN", "CRYING_OBSIDIAN", "NETHERRACK", "END_STONE", "GRANITE", "DIORITE", "ANDESITE", "CALCITE",
            "TUFF", "BASALT", "SMOOTH_BASALT", "BLACKSTONE", "ICE", "PACKED_ICE", "BLUE_ICE", "SNOW", "SOUL_SAND",
            "SOUL_SOIL", "GLOWSTONE", "SEA_LANTERN", "PRISMARINE", "DARK_PRISMARINE", "SPONGE", "WET_SPONGE",
            "BOOKSHELF", "CHISELED_BOOKSHELF", "SHROOMLIGHT", "DRIPSTONE_BLOCK", "POINTED_DRIPSTONE", "BEDROCK");
    /**
     * Matched with contains anywhere in the name and tried last, so this is a wide net. For
     * example, STONE_BRICKS and DEEPSLATE_TILES land here, and any unlisted name containing
     * "STONE" becomes BLOCKS.
     */
    private static final String[] BLOCK_PARTS = {"_PLANKS", "_STAIRS", "_SLAB", "_WALL", "_FENCE", "_FENCE_GATE",
            "_DOOR", "_TRAPDOOR", "_LOG", "_WOOD", "_STEM", "_HYPHAE", "TERRACOTTA", "CONCRETE", "_WOOL",
            "_GLASS", "_BLOCK", "BRICKS", "SANDSTONE", "DEEPSLATE", "STONE", "COPPER", "QUARTZ_", "PURPUR",
            "PRISMARINE", "_TILES", "_PILLAR", "POLISHED_", "SMOOTH_", "CUT_", "CHISELED_", "NYLIUM", "_ICE"};

    /**
     * The display name when the item has one (colour codes kept), otherwise the material name in
     * words, e.g. DIAMOND_SWORD gives "Diamond Sword".
     */
    public static String getItemName(ItemStack item) {
        // A null stack gives "Unknown" instead of throwing.
        if (item == null) {
            return "Unknown";
        }
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            // Returned with colour codes intact, unlike getItemKey, which strips them.
            return meta.getDisplayName();
        }
        return readableName(item.getType());
    }

    /**
     * The material name, plus the colourless display name in lower case for renamed items, so a
     * renamed item has its own price history, e.g. "DIAMOND_SWORD" or "DIAMOND_SWORD:excalibur".
     */
    public static String getItemKey(ItemStack item) {
        if (item == null) {
            // A null stack shares the key of an empty slot.
            return "AIR";
        }
        String key = item.getType().name();
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            // Stripping colour, trimming and lower-casing make "§6Excalibur" and "excalibur " give
            // the same key. A name that is blank after stripping leaves only the material name.
            String name = ChatColor.stripColor(meta.getDisplayName());
            if (name != null && !name.isBlank()) {
                key += ":" + name.trim().toLowerCase();
            }
        }
        return key;
    }

    /**
     * One of the category keys the category filter offers (never "ALL"); MISC when nothing else fits.
     */
    public static String getCategory(ItemStack item) {
        // Null stacks fall into MISC, the same bucket categoryOf uses when no rule fits.
        return item == null ? "MISC" : categoryOf(item.getType());
    }

    /**
     * Category of a material, judged from its name. Rules are tried in order, so for example
     * REDSTONE_ORE is an ore and DIAMOND_CHESTPLATE is armour, not a chest.
     */
    static String categoryOf(Material material) {
        String n = material.name();
        if (n.equals("ENCHANTED_BOOK")) return "ENCHANTED_BOOKS";
        if (n.endsWith("_SPAWN_EGG")) return "SPAWN_EGGS";
        if (n.endsWith("_SMITHING_TEMPLATE")) return "SMITHING";
        if (n.startsWith("MUSIC_DISC") || n.startsWith("DISC_FRAGMENT") || MUSIC.contains(n)) return "MUSIC";
        if (RARE.contains(n)) return "RARE";
        if (ARMOR.contains(n) || n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS")
                || n.endsWith("_BOOTS") || n.endsWith("_HORSE_ARMOR")) return "ARMOR";
        // Tiered tools such as IRON_PICKAXE or GOLDEN_HOE go to WEAPONS_TOOLS, never to TOOLS,
        // because this rule comes first.
        if (WEAPONS.contains(n) || n.endsWith("_SWORD") || n.endsWith("_AXE") || n.endsWith("_PICKAXE")
                || n.endsWith("_SHOVEL") || n.endsWith("_HOE")) return "WEAPONS_TOOLS";
        // The "_RAIL" and "_MINECART" suffixes cover POWERED_RAIL and CHEST_MINECART, while the
        // set holds the bare RAIL and MINECART.
        if (TRANSPORT.contains(n) || n.endsWith("_BOAT") || n.endsWith("_RAFT") || n.endsWith("_MINECART")
                || n.endsWith("_RAIL")) return "TRANSPORTATION";
        if (CONSUMABLES.contains(n) || n.startsWith("COOKED_") || n.endsWith("_STEW") || n.endsWith("_SOUP"))
            return "CONSUMABLES";
        if (TOOLS.contains(n) || n.endsWith("_BUCKET")) return "TOOLS";
        // RAW_IRON is an ore, but RAW_IRON_BLOCK is excluded here and falls through to BLOCKS
        // through the "_BLOCK" part.
        if (n.endsWith("_ORE") || n.equals("ANCIENT_DEBRIS") || (n.startsWith("RAW_") && !n.endsWith("_BLOCK")))
            return "ORES";
        // The prefix catches REDSTONE_TORCH, REDSTONE_LAMP and REDSTONE_BLOCK.
        if (REDSTONE.contains(n) || n.startsWith("REDSTONE") || n.endsWith("_BUTTON")
                || n.endsWith("_PRESSURE_PLATE")) return "REDSTONE";
        if (MOB_DROPS.contains(n)) return "MOB_DROPS";
        if (MATERIALS.contains(n) || n.endsWith("_INGOT") || n.endsWith("_NUGGET") || n.endsWith("_DYE"))
            return "MATERIALS";
        // The contains("CORAL") test also takes coral blocks such as BRAIN_CORAL_BLOCK, which
        // would otherwise become BLOCKS.
        if (NATURE.contains(n) || n.endsWith("_SAPLING") || n.endsWith("_LEAVES") || n.endsWith("_SEEDS")
                || n.endsWith("_TULIP") || n.endsWith("_MUSHROOM") || n.contains("CORAL") || n.endsWith("_ROOTS")
                || n.endsWith("_PROPAGULE") || n.endsWith("_FUNGUS") || n.endsWith("_VINES")) return "NATURE";
        // "_HEAD" catches mob and player heads; DRAGON_HEAD has already returned as RARE.
        if (DECORATIVE.contains(n) || n.endsWith("_BANNER") || n.endsWith("_CARPET") || n.endsWith("_BED")
                || n.endsWith("_CANDLE") || n.endsWith("_STAINED_GLASS_PANE") || n.endsWith("_SIGN")
                || n.endsWith("_HEAD") || n.endsWith("_SKULL") || n.endsWith("_POTTERY_SHERD")
                || n.endsWith("_GLAZED_TERRACOTTA")) return "DECORATIVE";
        // SHULKER_BOX is matched by the set and the coloured boxes by the suffix.
        if (UTILITY.contains(n) || n.endsWith("_SHULKER_BOX")) return "UTILITY";
        if (BLOCKS.contains(n)) return "BLOCKS";
        for (String part : BLOCK_PARTS) {
            if (n.contains(part)) return "BLOCKS";
        }
        return "MISC";
    }

    /**
     * The whole stack, meta included, as Base64 text. Equal items give equal text. Returns null for
     * a null item or when writing fails.
     */
    public static String serializeItem(ItemStack item) {
        if (item == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Closing the object stream in try-with-resources flushes it before the bytes are
            // read, so toByteArray sees the complete data.
            try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
                out.writeObject(item);
            }
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads text made by serializeItem back into a stack. Returns null for null or unreadable text.
     */
    public static ItemStack deserializeItem(String data) {
        // Empty text is treated like null.
        if (data == null || data.isEmpty()) {
            return null;
        }
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(
                new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            Object read = in.readObject();
            // A readable object of another type also gives null rather than a ClassCastException.
            return read instanceof ItemStack stack ? stack : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when amount units of the item fit in the player's storage slots: free slots take a full
     * stack each, and similar stacks take what they still have room for. The amount may exceed one
     * stack.
     */
    public static boolean hasInventorySpace(Player player, ItemStack item, int amount) {
        // Zero or negative amounts need no room.
        if (amount <= 0) {
            return true;
        }
        if (item == null) {
            return false;
        }
        // The floor of 1 keeps an empty slot counting for at least one unit.
        int maxStack = Math.max(1, item.getMaxStackSize());
        int room = 0;
        // Storage contents leave out the armour and off-hand slots, so only the main inventory
        // counts.
        for (ItemStack slot : player.getInventory().getStorageContents()) {
            if (slot == null || slot.getType() == Material.AIR) {
                room += maxStack;
            } else if (slot.isSimilar(item)) {
                // The clamp stops an overfull stack from taking room away. A similar stack of 60
                // with a stack size of 64 adds 4.
                room += Math.max(0, maxStack - slot.getAmount());
            }
            // Returns as soon as enough room is found. For an amount of 100, one empty slot (64)
            // plus that 60-stack (4) makes 68, so the scan goes on.
            if (room >= amount) {
                return true;
            }
        }
        return false;
    }

    /**
     * Time left until expiry: "1d 3h", "2h 5m", "45m", "<1m", or "Expired" once past.
     */
    public static String formatTimeRemaining(LocalDateTime expiry) {
        // Read once so the expiry check and the duration use the same instant.
        LocalDateTime now = LocalDateTime.now();
        // An expiry exactly equal to now is not after it, so it falls through and shows "<1m".
        if (expiry == null || now.isAfter(expiry)) {
            return "Expired";
        }
        Duration left = Duration.between(now, expiry);
        long days = left.toDays();
        // The remainders split the duration into parts. For 27h 5m left, days is 1 and hours is 3,
        // giving "1d 3h"; minutes are dropped whenever days are shown.
        long hours = left.toHours() % 24;
        long minutes = left.toMinutes() % 60;
        if (days > 0) return days + "d " + hours + "h";
        if (hours > 0) return hours + "h " + minutes + "m";
        if (minutes > 0) return minutes + "m";
        return "<1m";
    }

    /**
     * Same kind of item, amount ignored; false when either is null.
     */
    public static boolean isSimilarItem(ItemStack a, ItemStack b) {
        // isSimilar compares type and meta but not amount.
        return a != null && b != null && a.isSimilar(b);
    }

    /**
     * DIAMOND_SWORD gives "Diamond Sword".
     */
    static String readableName(Material material) {
        StringBuilder sb = new StringBuilder();
        for (String word : material.name().toLowerCase().split("_")) {
            // Skips empty pieces left by leading or doubled underscores, so no extra spaces
            // appear.
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }
}
