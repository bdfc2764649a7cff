// Stand-in for the Bukkit API (not the real server): the materials the plug-in and the console host name.
package org.bukkit;

/** Item and block types; max stack size 0 marks a type that is not an item. */
public enum Material {
    AIR(0),
    ARROW(64),
    BARRIER(64),
    BEACON(64),
    BELL(64),
    BLACK_STAINED_GLASS_PANE(64),
    BONE(64),
    BOOK(64),
    BREAD(64),
    BRICKS(64),
    BROWN_STAINED_GLASS_PANE(64),
    BUCKET(16),
    CAVE_AIR(0),
    CHEST(64),
    CLOCK(64),
    COBBLESTONE(64),
    COMPARATOR(64),
    COMPASS(64),
    CRAFTING_TABLE(64),
    CREEPER_SPAWN_EGG(64),
    CYAN_STAINED_GLASS_PANE(64),
    DIAMOND(64),
    DIAMOND_CHESTPLATE(1),
    DIAMOND_ORE(64),
    DIAMOND_PICKAXE(1),
    DIAMOND_SWORD(1),
    DIRT(64),
    DRAGON_EGG(64),
    ELYTRA(1),
    EMERALD(64),
    EMERALD_BLOCK(64),
    ENCHANTED_BOOK(1),
    ENCHANTING_TABLE(64),
    ENDER_CHEST(64),
    ENDER_PEARL(16),
    GOLDEN_APPLE(64),
    GOLD_BLOCK(64),
    GOLD_INGOT(64),
    GOLD_NUGGET(64),
    GRAY_DYE(64),
    GRAY_STAINED_GLASS_PANE(64),
    GRAY_WOOL(64),
    GREEN_STAINED_GLASS_PANE(64),
    HOPPER(64),
    ICE(64),
    IRON_BLOCK(64),
    IRON_CHESTPLATE(1),
    IRON_INGOT(64),
    IRON_NUGGET(64),
    IRON_SWORD(1),
    JUKEBOX(64),
    LEVER(64),
    LIGHT_BLUE_STAINED_GLASS_PANE(64),
    LIGHT_GRAY_STAINED_GLASS_PANE(64),
    LIME_DYE(64),
    LIME_STAINED_GLASS(64),
    LIME_STAINED_GLASS_PANE(64),
    LIME_WOOL(64),
    NAME_TAG(64),
    NETHERITE_INGOT(64),
    NETHERITE_UPGRADE_SMITHING_TEMPLATE(64),
    NETHER_STAR(64),
    OAK_BOAT(1),
    OAK_LOG(64),
    OAK_SAPLING(64),
    OAK_SIGN(16),
    OAK_WALL_SIGN(0),
    ORANGE_DYE(64),
    ORANGE_STAINED_GLASS_PANE(64),
    PAINTING(64),
    PAPER(64),
    PLAYER_HEAD(64),
    PURPLE_STAINED_GLASS_PANE(64),
    REDSTONE(64),
    REDSTONE_BLOCK(64),
    REDSTONE_TORCH(64),
    RED_BED(1),
    RED_DYE(64),
    RED_STAINED_GLASS(64),
    RED_STAINED_GLASS_PANE(64),
    RED_WOOL(64),
    REPEATER(64),
    SHIELD(1),
    STICK(64),
    STONE(64),
    TNT(64),
    TOTEM_OF_UNDYING(1),
    TRAPPED_CHEST(64),
    TRIPWIRE_HOOK(64),
    VOID_AIR(0),
    WHITE_WOOL(64),
    WRITABLE_BOOK(1),
    YELLOW_DYE(64),
    YELLOW_STAINED_GLASS_PANE(64),
    YELLOW_WOOL(64);

    private final int maxStack;

    Material(int maxStack) {
        this.maxStack = maxStack;
    }

    /** 64, 16 or 1 for items; 0 for types that are not items (air, wall signs). */
    public int getMaxStackSize() {
        return maxStack;
    }

    /** Whether this type can exist as an item stack. */
    public boolean isItem() {
        return maxStack > 0;
    }
}
