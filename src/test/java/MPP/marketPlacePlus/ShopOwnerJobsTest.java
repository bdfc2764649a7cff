/*
 * Drives the owner's side of a virtual shop through the console host: alice buys shop "Alpha" with
 * /shops create, opens it from My Shops, and then uses inventory clicks and chat lines to add,
 * price, restock, take back, edit and advertise. Items picked from her own inventory go to a
 * 27-slot price screen, where slot 11 adds 10 and slot 12 adds 100 to the price and slot 22
 * confirms; a right click on the shop in My Shops opens its settings. Tests check printed
 * inventory lines and the shop from ShopManager, and restart to show that changes are saved.
 */
package MPP.marketPlacePlus;

import MPP.marketPlacePlus.models.PlayerShop;
import host.HostServer;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 33-37 and 40: the owner's side of a virtual shop (add and price, reprice, restock, take back, settings, advertise).
 */
class ShopOwnerJobsTest extends HostTest {

    /** alice pays for shop "Alpha" with /shops create and opens it from My Shops (owner view). */
    private String openOwnShop() {
        // The 5000 pays the creation fee, leaving alice with 0; "none" answers the description
        // prompt.
        return run("join alice", "money alice 5000", "cmd alice shops create Alpha", "chat alice none",
                "cmd alice shops my", "click alice 10");
    }

    /** Opens alice's shop and lists 10 diamonds at 10 in shop slot 0 (view slot 18). */
    private void openShopWithDiamonds() {
        openOwnShop();
        // Picking the diamonds at inventory slot 0 opens the price screen; slot 11 raises the
        // price from 0 to 10 and slot 22 confirms.
        run("give alice diamond 10", "clickinv alice 0", "click alice 11", "click alice 22");
    }

    private PlayerShop shop() {
        return plugin().getShopManager().getPlayerShops(HostServer.uuidFor("alice")).get(0);
    }

    /**
     * Adds up the stacks of one material across the player's storage slots.
     */
    private int count(String player, Material material) {
        int n = 0;
        for (ItemStack item : host.player(player).getInventory().getStorageContents()) {
            if (item != null && item.getType() == material) {
                n += item.getAmount();
            }
        }
        return n;
    }

    @Test
    void ownerAddsAnItemFromTheInventoryAndPricesIt() {
        openOwnShop();
        String out = run("give alice diamond 10", "clickinv alice 0", "click alice 11", "click alice 22");
        // The shop screen shown to the owner has 54 slots.
        assertTrue(out.contains("alice [inventory] §8Alpha §7(§aOpen§7) (54)"), out);
        assertTrue(out.contains("  18: DIAMOND x10\n") && out.contains("§6Price: §e$10.00"), out);
        // All 10 diamonds left alice's inventory for the shop's stock.
        assertEquals(0, count("alice", Material.DIAMOND));

        restart();
        PlayerShop.ShopItem item = shop().getItems().get(0);
        assertEquals(Material.DIAMOND, item.getItem().getType());
        assertEquals(10.0, item.getPrice());
        assertEquals(10, item.getStock());
    }

    @Test
    void priceScreenRefusesPricesOutOfRangeAndReturnsTheItemOnCancelOrClose() {
        openOwnShop();
        // Confirming with no price click leaves the price at 0, which is refused, and the price
        // screen stays open.
        String out = run("give alice diamond 10", "clickinv alice 0", "click alice 22");
        assertTrue(out.contains("alice: §cThe price must be greater than 0."), out);
        assertTrue(out.contains("alice [inventory] §8Set Price (27)"), out);
        // The maximum is read from config when the price is checked, so this change takes effect
        // without a reload.
        plugin().getConfig().set("player-shops.max-price", 50.0);
        out = run("click alice 12", "click alice 22");
        // Slot 12 raises the price from 0 to 100, above the new maximum of 50, so it is refused
        // with the range shown.
        assertTrue(out.contains("alice: §cThe price must be between §e$1.00 §cand §e$50.00§c."), out);

        // Slot 18 cancels; the two ticks let the shop screen reopen, and the diamonds come back.
        out = run("click alice 18", "tick 2");
        assertEquals(10, count("alice", Material.DIAMOND));
        assertTrue(out.contains("alice [inventory] §8Alpha"), out);

        // Closing the price screen also returns the picked item and lists nothing.
        run("clickinv alice 0", "close alice");
        assertEquals(10, count("alice", Material.DIAMOND));
        assertTrue(shop().getItems().isEmpty());
    }

    @Test
    void addingNeedsTheManagePermission() {
        openOwnShop();
        // With the manage permission turned off, picking an item is refused and the diamonds stay
        // in the inventory.
        String out = run("perm alice marketplaceplus.shop.manage false", "give alice diamond 10", "clickinv alice 0");
        assertTrue(out.contains("alice: §cYou don't have permission to manage this shop."), out);
        assertEquals(10, count("alice", Material.DIAMOND));
        assertTrue(shop().getItems().isEmpty());
    }

    @Test
    void ownerChangesAnItemsPrice() {
        openShopWithDiamonds();
        // A right click on the listing opens its price screen at the current 10, and slot 12 adds
        // 100, giving 110 while the stock stays 10.
        String out = run("click alice 18 right", "click alice 12", "click alice 22");
        assertTrue(out.contains("§6Price: §e$110.00"), out);
        assertEquals(110.0, shop().getItems().get(0).getPrice());
        assertEquals(10, shop().getItems().get(0).getStock());
    }

    @Test
    void ownerRestocksOneOrAWholeStack() {
        openShopWithDiamonds();
        // Clicking the listing opens its restock screen; a plain click adds one diamond and a
        // shift-left click adds the other 4 of the stack, 10 + 1 + 4 = 15.
        String out = run("give alice diamond 5", "click alice 18", "clickinv alice 0", "clickinv alice 0 shift-left");
        assertTrue(out.contains("alice: §aAdded §e1 §ato the stock."), out);
        assertTrue(out.contains("alice: §aAdded §e4 §ato the stock."), out);
        assertTrue(out.contains("4: PAPER x1 \"§6Current Stock: §e15\""), out);
        assertEquals(15, shop().getItems().get(0).getStock());
        assertEquals(0, count("alice", Material.DIAMOND));

        // An emerald does not match the diamond listing, so it is refused and stays with alice.
        out = run("give alice emerald 3", "clickinv alice 0");
        assertTrue(out.contains("alice: §cThat item doesn't match the shop item."), out);
        assertEquals(3, count("alice", Material.EMERALD));
    }

    @Test
    void quickStockRestocksAndShiftAlsoListsNewStacks() {
        openShopWithDiamonds();
        // Slot 53 and then slot 10 lead to the quick stock screen.
        run("give alice diamond 6", "give alice emerald 3", "click alice 53", "click alice 10");
        String out = run("click alice 49");
        // A plain click at slot 49 restocks only matching items: the 6 diamonds make 16, and the
        // emeralds are not listed.
        assertTrue(out.contains("alice: §aRestocked §e6 §aitems."), out);
        assertEquals(16, shop().getItems().get(0).getStock());
        assertEquals(1, shop().getItems().size());

        // The shift click also lists the emeralds as a new item with no price and a stock of 3.
        out = run("click alice 49 shift-left");
        assertTrue(out.contains("alice: §aAdded §e1 §anew items (set prices!)"), out);
        PlayerShop.ShopItem emerald = shop().getItems().get(1);
        assertEquals(Material.EMERALD, emerald.getItem().getType());
        assertEquals(0.0, emerald.getPrice());
        assertEquals(3, emerald.getStock());
        assertEquals(0, count("alice", Material.EMERALD));
    }

    @Test
    void ownerTakesAnItemBack() {
        openShopWithDiamonds();
        // The shift-left click restocks all 5 diamonds, making 15, and slot 22 goes back to the
        // shop.
        run("give alice diamond 5", "click alice 18", "clickinv alice 0 shift-left", "click alice 22");
        String out = run("click alice 18 shift-right");
        assertTrue(out.contains("alice: §aItem removed and returned to your inventory."), out);
        // Taking the listing back returns all 15 diamonds.
        assertEquals(15, count("alice", Material.DIAMOND));
        assertTrue(shop().getItems().isEmpty());
    }

    @Test
    void takingBackNeedsInventorySpace() {
        openShopWithDiamonds();
        // With every slot full of stone, taking back is refused and the stock of 10 stays in the
        // shop.
        String out = run("give alice stone 2304", "click alice 18 shift-right");
        assertTrue(out.contains("alice: §cNot enough space in your inventory."), out);
        assertEquals(10, shop().getItems().get(0).getStock());
        assertEquals(0, count("alice", Material.DIAMOND));
    }

    @Test
    void ownerEditsNameDescriptionAndStatus() {
        openOwnShop();
        // In settings, slot 11 renames, slot 12 sets the description, each answered by the next
        // chat line, and slot 13 closes the shop.
        String out = run("click alice 48", "click alice 11", "chat alice Beta", "click alice 12", "chat alice Fine goods",
                "click alice 13");
        assertTrue(out.contains("alice: §aShop name updated."), out);
        assertTrue(out.contains("alice: §aShop description updated."), out);
        assertTrue(out.contains("alice [inventory] §8Settings: Beta (27)"), out);
        assertTrue(out.contains("13: GRAY_DYE x1 \"§c§lShop Closed\""), out);

        restart();
        assertEquals("Beta", shop().getShopName());
        assertEquals("Fine goods", shop().getDescription());
        assertFalse(shop().isActive());
    }

    @Test
    void settingsRefuseALongNameAndNoneClearsTheDescription() {
        openOwnShop();
        run("click alice 48", "click alice 12", "chat alice Fine goods");
        // 33 characters is one over the limit of 32, so the name is refused and stays "Alpha".
        String out = run("click alice 11", "chat alice " + "x".repeat(33));
        assertTrue(out.contains("alice: §cThe shop name is too long (max 32 characters)."), out);
        assertEquals("Alpha", shop().getShopName());

        // "NONE" in upper case also clears the description to an empty string.
        run("cmd alice shops my", "click alice 10 right", "click alice 12", "chat alice NONE");
        assertEquals("", shop().getDescription());
    }

    @Test
    void renamingOrClosingAChestShopRewritesItsSigns() {
        // One wall sign on the chest's face and one standing sign on top, both marked [shop].
        run("join alice", "place chest 10 64 10", "place oak_wall_sign 10 64 11 south", "place oak_sign 10 65 10",
                "sign alice 10 64 11 [shop]|Gems||", "sign alice 10 65 10 [shop]|Gems||");
        // Right-clicking the sign opens the shop for its owner, who renames it and then closes it.
        run("rclick alice 10 64 11", "click alice 48", "click alice 11", "chat alice A very long shop name", "click alice 13");
        // Sign lines are cut to 15 characters, so "A very long shop name" becomes "A very long
        // sho".
        String[] expected = {"§1[Shop]", "§0A very long sho", "§2alice", "§cClosed"};
        assertArrayEquals(expected, host.server().getWorld("world").getBlockAt(10, 64, 11).getLines());
        assertArrayEquals(expected, host.server().getWorld("world").getBlockAt(10, 65, 10).getLines());
    }

    @Test
    void ownerAdvertisesTheShopOncePerCooldown() {
        openOwnShop();
        // In settings, slot 16 opens the advert screen and slot 13 starts it; the chat line is
        // broadcast as the advert.
        String out = run("money alice 5000", "click alice 48", "click alice 16", "click alice 13", "chat alice Come buy");
        assertTrue(out.contains("alice: §6[AD] §eAlpha §7- §fCome buy"), out);
        assertTrue(out.contains("alice: §aYour advertisement is live!"), out);
        // The second 5000 pays the advert cost and leaves 0.
        assertEquals(0.0, host.economy().getBalance(host.player("alice")));
        assertEquals(1, plugin().getAdvertisementManager().getActiveAdvertisements().size());

        // The cooldown outlasts a restart, so slot 13 shows it as on cooldown.
        restart();
        out = run("join alice", "money alice 5000", "cmd alice shops my", "click alice 10 right", "click alice 16");
        assertTrue(out.contains("13: REDSTONE_BLOCK x1 \"§c§lOn Cooldown\""), out);
    }

    @Test
    void advertisingNeedsTheCostAndAShortMessage() {
        openOwnShop();
        // 4999 is short of the 5000 cost, so the refusal comes before the message prompt.
        String out = run("money alice 4999", "click alice 48", "click alice 16", "click alice 13");
        assertTrue(out.contains("alice: §cYou need §e$5000.00 §cto advertise your shop."), out);
        assertFalse(out.contains("Type your advertisement message"), out);

        // The extra 1 makes 5000, but 129 characters is over the limit of 128, so nothing is
        // charged or posted.
        out = run("money alice 1", "cmd alice shops my", "click alice 10 right", "click alice 16", "click alice 13",
                "chat alice " + "y".repeat(129));
        assertTrue(out.contains("alice: §cThat message is too long (max 128 characters)."), out);
        assertEquals(5000.0, host.economy().getBalance(host.player("alice")));
        assertTrue(plugin().getAdvertisementManager().getActiveAdvertisements().isEmpty());
    }

    @Test
    void quickStockLeavesWornArmourAndTheOffHand() {
        openOwnShop();
        // In a player inventory, index 38 is the chest armour slot and 40 the off hand.
        host.player("alice").getInventory().setItem(38, new ItemStack(Material.IRON_CHESTPLATE));
        host.player("alice").getInventory().setItem(40, new ItemStack(Material.SHIELD));
        run("give alice emerald 3", "click alice 49 shift-left");
        assertEquals(Material.IRON_CHESTPLATE, host.player("alice").getInventory().getItem(38).getType());
        assertEquals(Material.SHIELD, host.player("alice").getInventory().getItem(40).getType());
        // Only the emeralds in storage are listed; the worn chestplate and the shield stay in
        // place.
        assertEquals(1, shop().getItems().size());
    }

    @Test
    void aRenameTakesTheNameChecksOfShopCreation() {
        openOwnShop();
        // The name checks used at creation refuse "Café<>", so the name stays "Alpha".
        String out = run("click alice 48", "click alice 11", "chat alice Café<>");
        assertTrue(out.contains("alice: §cThat shop name isn't allowed."), out);
        assertEquals("Alpha", shop().getShopName());
    }
}
