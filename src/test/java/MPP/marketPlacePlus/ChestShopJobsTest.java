/*
 * Drives player chest shops end to end through console lines and checks the printed messages, sign
 * lines and the PlayerShop state read back through the shop manager. Two helpers build the common
 * scene: a stocked chest with a wall sign, then alice writing the shop sign on it. Each test then
 * issues clicks, breaks or raw events. HostTest gives every test a fresh plug-in and data folder,
 * so a test that expects a shop must call a helper first. One test restarts the plug-in to confirm
 * that stock and chest location were saved.
 */
package MPP.marketPlacePlus;

import MPP.marketPlacePlus.models.PlayerShop;
import host.HostBlock;
import host.HostServer;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 41-44: chest shops made with a sign, opened from the sign or chest, kept in step with the chest and protected.
 */
class ChestShopJobsTest extends HostTest {

    /** alice and bob online; a chest at 10 64 10 holding 20 diamonds with a wall sign on its south side. */
    private void chestWithSign() {
        // The wall sign at z 11 faces south against the chest at z 10. The chest is stocked before
        // any sign text is written, so shop creation can find the 20 diamonds already inside.
        run("join alice", "join bob", "place chest 10 64 10", "chest 10 64 10 diamond 20",
                "place oak_wall_sign 10 64 11 south");
    }

    /** chestWithSign, then alice writes [shop] "Gems" on the sign. */
    private String signShop() {
        chestWithSign();
        // The sign text is split on '|' into the four sign lines, so "Gems" fills the second line
        // and the last two stay empty. The output is returned so callers can check the creation
        // messages.
        return run("sign alice 10 64 11 [shop]|Gems||");
    }

    private List<PlayerShop> shops(String owner) {
        // Shops are keyed by owner UUID, and HostServer.uuidFor turns a name into that key, so
        // lookups work by player name even across a restart.
        return plugin().getShopManager().getPlayerShops(HostServer.uuidFor(owner));
    }

    private HostBlock block(int x, int y, int z) {
        return host.server().getWorld("world").getBlockAt(x, y, z);
    }

    @Test
    void signOnAChestCreatesAShopWithTheChestsItems() {
        String out = signShop();
        assertTrue(out.contains("alice: §aShop created! Right-click the chest to manage it."), out);
        assertTrue(out.contains("alice: §aFound §e1 §aitems in the chest. Set their prices in the shop menu."), out);
        // The plug-in replaces what alice typed with its own four lines: tag, name, owner and
        // status, each with a colour code.
        assertArrayEquals(new String[] {"§1[Shop]", "§0Gems", "§2alice", "§aOpen"}, block(10, 64, 11).getLines());

        PlayerShop shop = shops("alice").get(0);
        assertEquals("Gems", shop.getShopName());
        assertEquals(block(10, 64, 10).getLocation(), shop.getChestLocation());
        PlayerShop.ShopItem item = shop.getItems().get(0);
        assertEquals(Material.DIAMOND, item.getItem().getType());
        // Stock equals the 20 diamonds the helper put in the chest.
        assertEquals(20, item.getStock());
        // Items found in the chest are recorded with their stock but left unlisted until the owner
        // sets a price, as the second creation message asks.
        assertFalse(item.isListed());
    }

    @Test
    void signRelinksForTheOwnerAndIsRefusedElsewhere() {
        signShop();
        // A standing sign at y 65, on top of the chest, targets the same chest. Bob's [market]
        // sign is refused and its lines stay blank.
        String out = run("place oak_sign 10 65 10", "sign bob 10 65 10 [market]|Mine||");
        assertTrue(out.contains("bob: §cThis chest belongs to another player's shop."), out);
        assertArrayEquals(new String[] {"", "", "", ""}, block(10, 65, 10).getLines());

        // For the owner, the [mpp] tag relinks to the existing shop instead of creating a second
        // one, which is why alice still has one shop and bob none.
        out = run("sign alice 10 65 10 [mpp]");
        assertTrue(out.contains("alice: §aSign linked to your existing shop."), out);
        assertEquals("§2alice", block(10, 65, 10).getLines()[2]);
        assertEquals(1, shops("alice").size());
        assertTrue(shops("bob").isEmpty());

        // At 20 64 20 there is no chest under the sign, so creation is refused.
        out = run("place oak_sign 20 64 20", "sign alice 20 64 20 [shop]");
        assertTrue(out.contains("alice: §cPlace the sign on a chest."), out);

        // With the create permission turned off, bob is refused before any shop is made, even
        // though a chest is under the sign.
        out = run("place chest 30 64 30", "place oak_sign 30 65 30", "perm bob marketplaceplus.shop.create false",
                "sign bob 30 65 30 [shop]");
        assertTrue(out.contains("bob: §cYou don't have permission to create shops."), out);
        assertTrue(shops("bob").isEmpty());
    }

    @Test
    void blankSecondLineNamesTheShopAfterTheOwner() {
        chestWithSign();
        // Only the tag line is given, so the name falls back to the owner's name followed by "'s
        // Shop".
        run("sign alice 10 64 11 [shop]");
        assertEquals("alice's Shop", shops("alice").get(0).getShopName());
    }

    @Test
    void customersOpenTheShopFromTheSignOrTheChestAndTheOwnerOpensTheChest() {
        signShop();
        // A customer's right-click on the sign or on the chest opens the 54-slot shop screen
        // titled with the name and status. Each opening counts as one visit, giving the count of 2
        // below.
        String out = run("rclick bob 10 64 11");
        assertTrue(out.contains("bob [inventory] §8Gems §7(§aOpen§7) (54)"), out);
        // The screen is closed before the second click so the chest click opens a fresh view.
        out = run("close bob", "rclick bob 10 64 10");
        assertTrue(out.contains("bob [inventory] §8Gems §7(§aOpen§7) (54)"), out);
        assertEquals(2, shops("alice").get(0).getVisitCount());

        // The owner's click on the chest opens the real 27-slot chest instead, and the listener
        // records alice as editing her shop.
        out = run("rclick alice 10 64 10");
        assertTrue(out.contains("alice [inventory] Chest (27)\n  0: DIAMOND x20"), out);
        assertTrue(plugin().getChestShopListener().isEditingShop(HostServer.uuidFor("alice")));
        // An op who is not the owner also gets the raw chest rather than the shop screen.
        out = run("join carol op", "rclick carol 10 64 10");
        assertTrue(out.contains("carol [inventory] Chest (27)"), out);
    }

    @Test
    void chestClicksRespectClosedShopsAndRequireSign() {
        signShop();
        // The model is changed directly, so the chest click has to read the active flag at click
        // time.
        shops("alice").get(0).setActive(false);
        String out = run("rclick bob 10 64 10");
        assertTrue(out.contains("bob: §cThis shop is closed right now."), out);
        assertFalse(out.contains("bob [inventory]"), out);

        shops("alice").get(0).setActive(true);
        // The config is changed in memory without a restart, so require-sign is likewise read on
        // each click.
        plugin().getConfig().set("player-shops.require-sign", true);
        out = run("rclick bob 10 64 10");
        assertTrue(out.contains("bob: §cUse the shop sign to open this shop."), out);
        assertFalse(out.contains("bob [inventory]"), out);

        // Bob's empty shop made with the capitalised [Shop] tag loses its chest when he breaks it.
        // A new chest in the same spot does not revive it, so his sign finds no shop.
        out = run("place chest 30 64 30", "place oak_sign 30 65 30", "sign bob 30 65 30 [Shop]", "break bob 30 64 30",
                "place chest 30 64 30", "rclick bob 30 65 30");
        assertTrue(out.contains("bob: §cShop not found."), out);
    }

    @Test
    void ownerChestEditsKeepTheStockInStep() {
        chestWithSign();
        // This shop is made by command while alice looks at the chest. Adding 50 diamonds to the
        // 20 stacks them as 64 in slot 0 and 6 in slot 1.
        run("look alice 10 64 10", "cmd alice market shop create Gems", "chest 10 64 10 diamond 50");
        // Alice moves slot 1's 6 diamonds into her inventory, leaving 70 - 6 = 64. The two ticks
        // let any scheduled stock update run before the check.
        run("rclick alice 10 64 10", "click alice 1", "clickinv alice 0", "tick 2");
        PlayerShop shop = shops("alice").get(0);
        assertEquals(64, shop.getItems().get(0).getStock());

        // Taking slot 0's 64 empties the chest, and the item is dropped from the shop rather than
        // kept at zero.
        run("click alice 0", "clickinv alice 1", "tick 2");
        assertTrue(shop.getItems().isEmpty());

        // Gold is added as 5 and then 64 while alice has the chest open. It is recorded as one
        // item of one unit with stock 5 + 64 = 69.
        run("chest 10 64 10 gold_ingot 5", "chest 10 64 10 gold_ingot 64", "close alice");
        PlayerShop.ShopItem gold = shop.getItems().get(0);
        assertEquals(Material.GOLD_INGOT, gold.getItem().getType());
        assertEquals(1, gold.getItem().getAmount());
        assertEquals(69, gold.getStock());
        assertEquals(1, shop.getItems().size());

        // After a restart the same shop reloads with its synced stock and chest location.
        restart();
        assertEquals(69, shops("alice").get(0).getItems().get(0).getStock());
        assertEquals(block(10, 64, 10).getLocation(), shops("alice").get(0).getChestLocation());
    }

    @Test
    void aCustomerWhoHadTheChestOpenCannotTakeFromIt() {
        chestWithSign();
        // Bob opens the plain chest before it becomes a shop, and alice makes it a shop while his
        // view stays open.
        run("rclick bob 10 64 10", "sign alice 10 64 11 [shop]|Gems||");
        // His click on slot 0 must not lift the diamonds onto his cursor, so chest contents and
        // recorded stock both stay at 20.
        String out = run("click bob 0", "tick 2");
        assertFalse(out.contains("cursor"), out);
        assertEquals(20, block(10, 64, 10).getInventory().getItem(0).getAmount());
        assertEquals(20, shops("alice").get(0).getItems().get(0).getStock());
    }

    @Test
    void othersCannotBreakShopBlocksAndAnEmptyShopGoesWithItsChest() {
        signShop();
        // Breaks by a non-owner are refused for both the chest and the sign, and both blocks stay
        // in place.
        String out = run("break bob 10 64 10", "break bob 10 64 11");
        assertTrue(out.contains("bob: §cYou can't break someone else's shop chest."), out);
        assertTrue(out.contains("bob: §cYou can't break someone else's shop sign."), out);
        assertEquals(Material.CHEST, block(10, 64, 10).getType());
        assertEquals(Material.OAK_WALL_SIGN, block(10, 64, 11).getType());

        // The owner cannot break the chest while the shop still has items.
        out = run("break alice 10 64 10");
        assertTrue(out.contains("alice: §cRemove all items from the shop first."), out);

        // The owner may break the sign, but a shop with items survives without it.
        out = run("break alice 10 64 11");
        assertTrue(out.contains("alice: §eSign removed. The shop still has items, so it stays open."), out);
        assertEquals(1, shops("alice").size());

        // Clearing the model's item list makes the shop empty. Breaking the chest then deletes the
        // shop and removes the block.
        shops("alice").get(0).getItems().clear();
        out = run("break alice 10 64 10");
        assertTrue(out.contains("alice: §aShop deleted."), out);
        assertTrue(shops("alice").isEmpty());
        assertEquals(Material.AIR, block(10, 64, 10).getType());
    }

    @Test
    void breakingTheLastSignOfAnEmptyShopDeletesIt() {
        // The chest is never stocked, so the shop has no items, and both signs link to it.
        run("join alice", "place chest 10 64 10", "place oak_wall_sign 10 64 11 south", "place oak_sign 10 65 10",
                "sign alice 10 64 11 [shop]|Gems||", "sign alice 10 65 10 [shop]|Gems||");
        // One sign remains, so the empty shop is kept.
        String out = run("break alice 10 65 10");
        assertTrue(out.contains("alice: §eShop sign removed."), out);
        assertEquals(1, shops("alice").size());

        // Breaking the last sign of an empty shop deletes the shop.
        out = run("break alice 10 64 11");
        assertTrue(out.contains("alice: §eSign removed. The empty shop was deleted."), out);
        assertTrue(shops("alice").isEmpty());
    }

    @Test
    void explosionsPistonsAndHoppersLeaveShopBlocksAlone() {
        signShop();
        run("place chest 12 64 10");
        Block chest = block(10, 64, 10);
        Block sign = block(10, 64, 11);
        Block other = block(12, 64, 10);

        // The block list is wrapped in an ArrayList because listeners remove entries from it,
        // which List.of would reject. The shop chest and sign are removed, leaving only the
        // unrelated chest at 12 64 10.
        BlockExplodeEvent blast = call(new BlockExplodeEvent(other, new ArrayList<>(List.of(chest, sign, other)), 1f));
        assertEquals(List.of(other), blast.blockList());

        // A piston push is cancelled when its moved blocks include the shop sign, and goes ahead
        // when only the other chest moves.
        assertTrue(call(new BlockPistonExtendEvent(other, List.of(other, sign), BlockFace.EAST)).isCancelled());
        assertFalse(call(new BlockPistonExtendEvent(other, List.of(other), BlockFace.EAST)).isCancelled());

        // Item moves out of the shop chest and into it are both cancelled, whichever side
        // initiated the move.
        assertTrue(call(new InventoryMoveItemEvent(block(10, 64, 10).getInventory(), new ItemStack(Material.DIAMOND),
                block(12, 64, 10).getInventory(), false)).isCancelled());
        assertTrue(call(new InventoryMoveItemEvent(block(12, 64, 10).getInventory(), new ItemStack(Material.DIAMOND),
                block(10, 64, 10).getInventory(), true)).isCancelled());
    }

    /**
     * Fires the event through the host's plugin manager so the plug-in's listeners run, then
     * returns it so the caller can read its changed block list or cancelled flag. The bounds let
     * one helper serve all three event types.
     */
    private <E extends Event & Cancellable> E call(E event) {
        host.server().getPluginManager().callEvent(event);
        return event;
    }

    @Test
    void stacksOfOneItemMakeOneListingOfOneUnitWithTheirTotal() {
        // 64 and 10 diamonds go in before the sign is made, and the owner opens and closes the
        // chest afterwards.
        run("join alice", "place chest 10 64 10", "chest 10 64 10 diamond 64", "chest 10 64 10 diamond 10",
                "place oak_wall_sign 10 64 11 south", "sign alice 10 64 11 [shop]|Gems||", "rclick alice 10 64 10",
                "close alice");
        PlayerShop shop = shops("alice").get(0);
        assertEquals(1, shop.getItems().size());
        assertEquals(1, shop.getItems().get(0).getItem().getAmount());
        // Both stacks merge into one listing of one unit whose stock is 64 + 10 = 74.
        assertEquals(74, shop.getItems().get(0).getStock());
    }

    @Test
    void aClosedShopsSignTurnsCustomersAwayButNotTheOwner() {
        signShop();
        shops("alice").get(0).setActive(false);
        // A closed shop's sign turns the customer away, but the owner still opens the screen,
        // which shows the Closed status.
        String out = run("rclick bob 10 64 11");
        assertTrue(out.contains("bob: §cThis shop is closed right now."), out);
        assertFalse(out.contains("bob [inventory]"), out);
        assertTrue(run("rclick alice 10 64 11").contains("alice [inventory] §8Gems §7(§cClosed§7) (54)"));
    }
}
