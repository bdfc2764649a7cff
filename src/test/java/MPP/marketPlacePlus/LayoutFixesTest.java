package MPP.marketPlacePlus;

import MPP.marketPlacePlus.managers.CollectionManager;
import MPP.marketPlacePlus.models.CollectableItem;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import java.time.LocalDateTime;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules behind the screen layout and bookkeeping fixes.
 */
class LayoutFixesTest extends HostTest {

    @Test
    void anExpiredCollectionItemIsCleanedUp() throws InterruptedException {
        run("join bob");
        UUID bob = host.player("bob").getUniqueId();
        CollectionManager collections = plugin().getCollectionManager();
        LocalDateTime now = LocalDateTime.now();
        collections.addItemDirectToMemory(bob, new CollectableItem(UUID.randomUUID(), bob, new ItemStack(Material.DIAMOND),
                CollectableItem.CollectionType.SOLD_ITEM, 0, now, now.plusSeconds(1)));
        // The sync writes the still unexpired item to the database.
        collections.verifyDatabaseSync();
        Thread.sleep(2100);

        // The expired row is neither loaded nor left behind by the hourly cleanup task.
        String out = restart();
        assertTrue(out.contains("Loaded 0 collection items"), out);
        out = run("tick 72000");
        assertTrue(out.contains("Cleaned up 1 expired collection items from database"), out);
    }

    @Test
    void aClickInTheOwnInventoryCollectsNothing() {
        // bob's listing is force-expired and claimed into his collection box.
        run("join admin op", "join bob", "money bob 100", "give bob diamond 5", "cmd bob market sell 100",
                "cmd admin mpadmin listings", "click admin 10 shift-right",
                "cmd bob market", "click bob 7", "click bob 39", "cmd bob market collect");
        UUID bob = host.player("bob").getUniqueId();
        assertEquals(1, plugin().getCollectionManager().getItemCount(bob));

        // Slot 10 of his own inventory is where the box shows the item.
        run("clickinv bob 10");
        assertEquals(1, plugin().getCollectionManager().getItemCount(bob));
        assertEquals(0, diamonds("bob"));

        run("click bob 10");
        assertEquals(0, plugin().getCollectionManager().getItemCount(bob));
        assertEquals(5, diamonds("bob"));
    }

    private int diamonds(String name) {
        int count = 0;
        for (ItemStack stack : host.player(name).getInventory().getStorageContents()) {
            if (stack != null && stack.getType() == Material.DIAMOND) {
                count += stack.getAmount();
            }
        }
        return count;
    }
}
