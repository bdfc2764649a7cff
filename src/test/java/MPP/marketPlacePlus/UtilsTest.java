/*
 * Checks the market's helpers against both a running host and direct calls. Scenario tests drive
 * the host through text lines (`join`, `give`, `cmd`, `click`) and then read the active listings
 * or the printed output. The other tests call `ItemUtils`, `SearchUtils`, `ItemCompatibility` and
 * `AntiScamUtils` on items built in place. `list` and `categoryOf` work as a pair: the first
 * should add one listing per call, and the second finds that listing again by material.
 */
package MPP.marketPlacePlus;

import MPP.marketPlacePlus.api.ItemCompatibility;
import MPP.marketPlacePlus.models.MarketItem;
import MPP.marketPlacePlus.utils.AntiScamUtils;
import MPP.marketPlacePlus.utils.ItemUtils;
import MPP.marketPlacePlus.utils.SearchUtils;
import host.HostItemMeta;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** ItemUtils, SearchUtils with SearchHelper, ItemCompatibility and PlayerUtils, as the jobs use them. */
class UtilsTest extends HostTest {

    /** The keys CategoryFilterGUI offers besides ALL. */
    private static final Set<String> CATEGORY_KEYS = Set.of("WEAPONS_TOOLS", "ARMOR", "CONSUMABLES", "BLOCKS",
            "MATERIALS", "ENCHANTED_BOOKS", "REDSTONE", "DECORATIVE", "RARE", "ORES", "NATURE", "MOB_DROPS", "MUSIC",
            "SMITHING", "SPAWN_EGGS", "UTILITY", "TRANSPORTATION", "TOOLS", "MISC");

    /**
     * Gives the player one of the material, then runs the sell command as that player, so each
     * call should add one active listing at the given price.
     */
    private void list(String player, String material, int price) {
        run("give " + player + " " + material + " 1", "cmd " + player + " market sell " + price);
    }

    /**
     * Takes the first active listing of that material. If none exists, `orElseThrow` fails the
     * test with `NoSuchElementException` instead of returning null.
     */
    private String categoryOf(Material material) {
        return plugin().getAuctionManager().getActiveListings().stream()
                .filter(l -> l.getItemStack().getType() == material)
                .findFirst().orElseThrow().getCategory();
    }

    @Test
    void listingsGetCategoriesTheCategoryFilterOffers() {
        run("join alice op");
        list("alice", "diamond_sword", 100);
        list("alice", "bread", 5);
        list("alice", "iron_chestplate", 50);
        assertEquals("WEAPONS_TOOLS", categoryOf(Material.DIAMOND_SWORD));
        assertEquals("CONSUMABLES", categoryOf(Material.BREAD));
        assertEquals("ARMOR", categoryOf(Material.IRON_CHESTPLATE));

        // The Weapons button of the category filter shows the sword only.
        String out = run("tick 3", "click alice 2", "click alice 11");
        // Only the text after the last "Auction House" title is checked, so the screen printed
        // after the final click is the one tested and earlier screens are ignored.
        String filtered = out.substring(out.lastIndexOf("Auction House"));
        assertTrue(filtered.contains("DIAMOND_SWORD") && !filtered.contains("BREAD"), filtered);

        // Every item material except AIR must map to one of the filter's keys; the material name
        // is the failure message, so a failure shows which item fell outside them.
        for (Material material : Material.values()) {
            if (material.isItem() && material != Material.AIR) {
                assertTrue(CATEGORY_KEYS.contains(ItemUtils.getCategory(new ItemStack(material))), material.name());
            }
        }
    }

    @Test
    void serializationKeepsNameLoreAndEnchantmentAndIsDeterministic() {
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = sword.getItemMeta();
        meta.setDisplayName("§6Excalibur");
        meta.setLore(List.of("§7Pulled from a stone"));
        sword.setItemMeta(meta);
        sword.addEnchantment(Enchantment.SHARPNESS, 5);

        String text = ItemUtils.serializeItem(sword);
        ItemStack back = ItemUtils.deserializeItem(text);
        assertEquals(sword, back);
        assertEquals("§6Excalibur", back.getItemMeta().getDisplayName());
        assertEquals(List.of("§7Pulled from a stone"), back.getItemMeta().getLore());
        assertEquals(5, back.getEnchantmentLevel(Enchantment.SHARPNESS));
        // Serializing a clone of the round-tripped item must give exactly the first text, so the
        // encoding depends only on the item's content.
        assertEquals(text, ItemUtils.serializeItem(back.clone()));
        // Text that is not an item gives null rather than an exception.
        assertNull(ItemUtils.deserializeItem("not an item"));
    }

    @Test
    void misspeltSearchFindsTheListing() {
        run("join alice op");
        list("alice", "diamond_sword", 100);
        list("alice", "bread", 5);

        // The query swaps two letters in each word ("diamnod swrod"). Of the two listings, only
        // the sword may match.
        List<MarketItem> found = SearchUtils.createItemSearch().withQuery("diamnod swrod")
                .search(plugin().getAuctionManager().getActiveListings());
        assertEquals(1, found.size());
        assertEquals(Material.DIAMOND_SWORD, found.get(0).getItemStack().getType());
        // The supplier builds the suggestion list for the failure message only when the assertion
        // fails.
        assertTrue(SearchUtils.getSuggestions("diamnod").contains("diamond"), SearchUtils.getSuggestions("diamnod")::toString);
    }

    @Test
    void itemCompatibilityFallsBackToTheItemKey() {
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = sword.getItemMeta();
        meta.setDisplayName("§6Excalibur");
        sword.setItemMeta(meta);

        assertFalse(ItemCompatibility.isCustomItem(sword));
        // The key is the material name, a colon, and the display name lower-cased without its "§6"
        // colour code. An item with no name gives just the material, as the next line shows.
        assertEquals("DIAMOND_SWORD:excalibur", ItemCompatibility.getEnhancedItemKey(sword));
        assertEquals("DIAMOND", ItemCompatibility.getEnhancedItemKey(new ItemStack(Material.DIAMOND)));
    }

    @Test
    void checkBannedStopsABannedPlayerOnly() {
        // Bob joins and quits before the ban, so the ban is applied while he is offline and
        // checked after he rejoins. Carol is never banned and serves as the control.
        run("join alice op", "join bob", "quit bob", "join carol",
                "cmd alice mpadmin ban bob Scamming", "join bob");

        String banned = run("cmd bob shops");
        assertTrue(banned.contains("bob: §cYou have been banned from the market.")
                && banned.contains("bob: §7Reason: §fScamming"), banned);
        // No "[inventory]" line for bob means the shops screen never opened for him.
        assertFalse(banned.contains("bob [inventory]"), banned);

        String free = run("cmd carol shops");
        assertTrue(free.contains("carol [inventory] §8Player Shops"), free);
        assertFalse(free.contains("banned"), free);
    }

    @Test
    void sanitizingCapsOverLevelledEnchantmentsAndDropsInapplicableOnes() {
        // Sharpness 10 must come back capped at 5, while Fire Aspect on a pickaxe must be removed
        // entirely.
        assertEquals(5, AntiScamUtils.sanitizeItem(enchanted(Material.DIAMOND_SWORD, Enchantment.SHARPNESS, 10))
                .getEnchantmentLevel(Enchantment.SHARPNESS));
        assertTrue(AntiScamUtils.sanitizeItem(enchanted(Material.DIAMOND_PICKAXE, Enchantment.FIRE_ASPECT, 5))
                .getEnchantments().isEmpty());
    }

    private static ItemStack enchanted(Material material, Enchantment enchantment, int level) {
        ItemStack item = new ItemStack(material);
        // The item's meta is cast to the host's meta type so that `putEnchant` can set the
        // enchantment and level that the test then expects `sanitizeItem` to cap or drop.
        HostItemMeta meta = (HostItemMeta) item.getItemMeta();
        meta.putEnchant(enchantment, level);
        item.setItemMeta(meta);
        return item;
    }

    @Test
    void queryResultsSortTheSameWhateverTheInputOrder() {
        // Scores 0.993, 0.987 and 0.98 against the query: neighbours differ by under 0.01, the ends by more.
        MarketItem a = listing(1, 300);
        MarketItem b = listing(2, 200);
        MarketItem c = listing(3, 100);
        // The query is 150 "x" letters, so listing(n) differs from it in its last n letters.
        SearchUtils.SearchFilter search = SearchUtils.createItemSearch().withQuery("x".repeat(150))
                .sortBy(SearchUtils.SearchFilter.SortType.PRICE_LOW_HIGH);
        List<MarketItem> items = new ArrayList<>(List.of(a, b, c));
        // Starting from [a, b, c], the rotations give [c, a, b] and [b, c, a]. The reverse at i ==
        // 3 then gives [c, b, a], followed by [a, c, b] and [b, a, c]. The loop therefore tries
        // all six input orders, and each one must sort to b, a, c.
        for (int i = 0; i < 6; i++) {
            if (i == 3) {
                Collections.reverse(items);
            }
            assertEquals(List.of(b, a, c), search.search(items), items::toString);
            Collections.rotate(items, 1);
        }
    }

    /** A paper listing named with 150 letters, the last {@code edits} of them "y" and the rest "x". */
    private static MarketItem listing(int edits, double price) {
        ItemStack paper = new ItemStack(Material.PAPER);
        ItemMeta meta = paper.getItemMeta();
        meta.setDisplayName("x".repeat(150 - edits) + "y".repeat(edits));
        paper.setItemMeta(meta);
        // Each listing has the id "item" plus the edit count, a fresh random UUID and a one-day
        // expiry. It goes in category MISC, and its last argument is null.
        return new MarketItem("item" + edits, UUID.randomUUID(), "alice", paper, price, LocalDateTime.now(),
                LocalDateTime.now().plusDays(1), "MISC", null);
    }
}
