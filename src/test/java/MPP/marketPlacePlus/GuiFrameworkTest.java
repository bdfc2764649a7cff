/*
 * Exercises the screen framework through real clicks, chat and joins. Clicks on the market screen
 * must reach their slot handlers while every item stays where it is. Chat answers to shop-creation
 * prompts must feed each following prompt and stay private. Joining must hand over items waiting
 * in the collection box.
 */
package MPP.marketPlacePlus;

import MPP.marketPlacePlus.models.CollectableItem;
import MPP.marketPlacePlus.models.PlayerShop;
import host.HostPlayer;
import host.HostServer;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** BaseGUI with GUIListener, ChatInputManager and PlayerListener, driven by clicks, chat and joins. */
class GuiFrameworkTest extends HostTest {

    @Test
    void clickReachesItsHandlerAndItemsStayWhereTheyAre() {
        run("join alice", "give alice diamond 5", "cmd alice market");
        HostPlayer alice = host.player("alice");
        Inventory screen = alice.getOpenInventory().getTopInventory();

        // Slot 1's handler prints the current sort order, proving the click reached it.
        assertTrue(run("click alice 1").contains("§7Current: §fOLDEST"), "the sort button's handler ran");
        run("click alice 9");
        // No item lands on the cursor, and slots 1 and 9 keep their hopper and pane.
        assertNull(alice.getCursor());
        assertEquals(Material.HOPPER, screen.getItem(1).getType());
        assertEquals(Material.YELLOW_STAINED_GLASS_PANE, screen.getItem(9).getType());

        // Neither a shift-click below nor a stack carried up puts the diamonds into the screen.
        run("clickinv alice 0 shift-left", "clickinv alice 0", "click alice 20");
        assertNull(screen.getItem(20));
        run("close alice");
        // After closing, the same 5 diamonds are back in the first inventory slot, untouched by
        // the attempts.
        assertEquals(new ItemStack(Material.DIAMOND, 5), alice.getInventory().getItem(0));
    }

    @Test
    void chatAnswersReachChainedPromptsAndAreNotBroadcast() {
        // Alice is given enough money to create a shop, and the click starts the chain of creation
        // prompts.
        run("join alice", "join bob", "money alice 6000", "cmd alice shops my", "click alice 22");
        // The first answer becomes the shop name and the second its description.
        String answers = run("chat alice Bakery", "chat alice Fresh bread");
        // Neither answer reaches bob while the prompts are active.
        assertFalse(answers.contains("bob:"), answers);

        List<PlayerShop> shops = plugin().getShopManager().getPlayerShops(HostServer.uuidFor("alice"));
        assertEquals(1, shops.size());
        assertEquals("Bakery", shops.get(0).getShopName());
        assertEquals("Fresh bread", shops.get(0).getDescription());
        assertTrue(run("chat alice hello").contains("bob: <alice> hello"), "later chat is public again");
    }

    @Test
    void joiningHandsOverCollectionBoxItems() {
        // The item is queued before alice has ever joined.
        plugin().getCollectionManager().addItem(HostServer.uuidFor("alice"), new ItemStack(Material.DIAMOND, 3),
                CollectableItem.CollectionType.AUCTION_WON, 0);

        String out = run("join alice");
        // On join the box is emptied into her inventory, and the message counts one entry holding
        // 3 diamonds.
        assertTrue(out.contains("alice: §aCollected §e1 §aitems from your collection box."), out);
        assertEquals(new ItemStack(Material.DIAMOND, 3), host.player("alice").getInventory().getItem(0));
        assertEquals(0, plugin().getCollectionManager().getItemCount(HostServer.uuidFor("alice")));
    }
}
