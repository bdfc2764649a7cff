/*
 * Shows a six-row menu of item categories and hands the chosen category's key string to a callback
 * supplied by the caller. Each category button, built by one helper, closes the menu and runs the
 * callback on the next server tick. The back button opens a new AuctionHouseGUI and does not call
 * the callback. The menu does no filtering itself; turning a key such as "ALL" or "ARMOR" into a
 * filtered view is left to the callback.
 */
package MPP.marketPlacePlus.gui;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.lang.LanguageManager;

import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Category filter GUI for browsing listings by category
 */
public class CategoryFilterGUI extends BaseGUI {

    private final MarketPlacePlus plugin;
    /**
     * Receives the category key of the clicked button; it is not called when the player goes back.
     */
    private final Consumer<String> onSelect;

    public CategoryFilterGUI(Player player, MarketPlacePlus plugin, Consumer<String> onSelect) {
        super(player, LanguageManager.color(
            MarketPlacePlus.getInstance().getLanguageManager().get(player, "gui.category.title")), 6);
        this.plugin = plugin;
        this.onSelect = onSelect;
    }

    @Override
    public void setupGUI() {
        fillBorder(Material.ORANGE_STAINED_GLASS_PANE);

        // Row 1 - Basic categories
        addCategory(10, Material.CHEST, plugin.getLanguageManager().get(player, "gui.category.all"), plugin.getLanguageManager().get(player, "gui.category.all-desc"), "ALL");
        addCategory(11, Material.DIAMOND_SWORD, plugin.getLanguageManager().get(player, "gui.category.weapons-tools"), plugin.getLanguageManager().get(player, "gui.category.weapons-tools-desc"), "WEAPONS_TOOLS");
        addCategory(12, Material.DIAMOND_CHESTPLATE, plugin.getLanguageManager().get(player, "gui.category.armor"), plugin.getLanguageManager().get(player, "gui.category.armor-desc"), "ARMOR");
        addCategory(13, Material.GOLDEN_APPLE, plugin.getLanguageManager().get(player, "gui.category.consumables"), plugin.getLanguageManager().get(player, "gui.category.consumables-desc"), "CONSUMABLES");
        addCategory(14, Material.BRICKS, plugin.getLanguageManager().get(player, "gui.category.blocks"), plugin.getLanguageManager().get(player, "gui.category.blocks-desc"), "BLOCKS");
        addCategory(15, Material.IRON_INGOT, plugin.getLanguageManager().get(player, "gui.category.materials"), plugin.getLanguageManager().get(player, "gui.category.materials-desc"), "MATERIALS");
        addCategory(16, Material.ENCHANTED_BOOK, plugin.getLanguageManager().get(player, "gui.category.enchanted"), plugin.getLanguageManager().get(player, "gui.category.enchanted-desc"), "ENCHANTED_BOOKS");

        // Row 2 - Specialty
        addCategory(19, Material.REDSTONE, plugin.getLanguageManager().get(player, "gui.category.redstone"), plugin.getLanguageManager().get(player, "gui.category.redstone-desc"), "REDSTONE");
        addCategory(20, Material.PAINTING, plugin.getLanguageManager().get(player, "gui.category.decorative"), plugin.getLanguageManager().get(player, "gui.category.decorative-desc"), "DECORATIVE");
        addCategory(21, Material.NETHER_STAR, plugin.getLanguageManager().get(player, "gui.category.rare"), plugin.getLanguageManager().get(player, "gui.category.rare-desc"), "RARE");
        addCategory(22, Material.DIAMOND_ORE, plugin.getLanguageManager().get(player, "gui.category.ores"), plugin.getLanguageManager().get(player, "gui.category.ores-desc"), "ORES");
        addCategory(23, Material.OAK_SAPLING, plugin.getLanguageManager().get(player, "gui.category.nature"), plugin.getLanguageManager().get(player, "gui.category.nature-desc"), "NATURE");
        addCategory(24, Material.BONE, plugin.getLanguageManager().get(player, "gui.category.mob-drops"), plugin.getLanguageManager().get(player, "gui.category.mob-drops-desc"), "MOB_DROPS");
        addCategory(25, Material.JUKEBOX, plugin.getLanguageManager().get(player, "gui.category.music"), plugin.getLanguageManager().get(player, "gui.category.music-desc"), "MUSIC");

        // Row 3 - More categories
        addCategory(28, Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE, plugin.getLanguageManager().get(player, "gui.category.smithing"), plugin.getLanguageManager().get(player, "gui.category.smithing-desc"), "SMITHING");
        addCategory(29, Material.CREEPER_SPAWN_EGG, plugin.getLanguageManager().get(player, "gui.category.spawn-eggs"), plugin.getLanguageManager().get(player, "gui.category.spawn-eggs-desc"), "SPAWN_EGGS");
        addCategory(30, Material.CRAFTING_TABLE, plugin.getLanguageManager().get(player, "gui.category.utility"), plugin.getLanguageManager().get(player, "gui.category.utility-desc"), "UTILITY");
        addCategory(31, Material.OAK_BOAT, plugin.getLanguageManager().get(player, "gui.category.transport"), plugin.getLanguageManager().get(player, "gui.category.transport-desc"), "TRANSPORTATION");
        addCategory(32, Material.BUCKET, plugin.getLanguageManager().get(player, "gui.category.tools"), plugin.getLanguageManager().get(player, "gui.category.tools-desc"), "TOOLS");
        addCategory(33, Material.NAME_TAG, plugin.getLanguageManager().get(player, "gui.category.misc"), plugin.getLanguageManager().get(player, "gui.category.misc-desc"), "MISC");

        // Back button
        ItemStack backButton = createItem(Material.ARROW,
            plugin.getLanguageManager().get(player, "general.back"),
            plugin.getLanguageManager().get(player, "gui.category.back-desc"));
        // Going back opens a new AuctionHouseGUI, so any filter state the caller held is not
        // passed back.
        setItem(49, backButton, e -> {
            playClickSound();
            navigateTo(new AuctionHouseGUI(player, plugin));
        });
    }

    /**
     * Builds one category icon whose click plays a sound, closes the menu and passes the given key
     * to the callback.
     */
    private void addCategory(int slot, Material icon, String name, String desc, String category) {
        ItemStack item = createItem(icon, name, desc);
        setItem(slot, item, e -> {
            playClickSound();
            player.closeInventory();
            // Run on next tick
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                onSelect.accept(category);
            });
        });
    }

}
