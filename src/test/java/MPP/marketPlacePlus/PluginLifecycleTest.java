/*
 * Covers the plugin's whole life through ConsoleHost: a stop followed by a fresh host on the same
 * data folder, a database that cannot be opened, edits to config.yml and lang/en.yml followed by a
 * reload, and the screening of items put up for sale. The edit() helper changes files in the data
 * folder directly, so the tests see the same files the plugin writes on first start.
 */
package MPP.marketPlacePlus;

import host.ConsoleHost;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Start-up and shutdown, reload, and the anti-scam screening of listed items. */
class PluginLifecycleTest extends HostTest {

    /**
     * Asserts that the old text is present before replacing it, so a default file whose wording
     * has changed fails the test instead of being left unedited.
     */
    private void edit(String file, String from, String to) throws IOException {
        Path path = dataFolder.resolve(file);
        String text = Files.readString(path);
        assertTrue(text.contains(from), from);
        Files.writeString(path, text.replace(from, to));
    }

    @Test
    void startUpWiresCommandsChatAndPlaceholdersAndShutdownSavesAndCloses() {
        // alice is an operator, so mpadmin completion lists its subcommands; "none" answers the
        // shop description prompt, and the papi line resolves the placeholder for her first shop's
        // name.
        String out = run("join alice op", "money alice 6000", "cmd alice shops create Bakery", "chat alice none",
                "tab alice mpadmin ", "papi alice mpp_shop_name");
        assertTrue(out.contains("alice [tab] panel, players") && out.contains("papi %mpp_shop_name% = Bakery"), out);

        String stopped = host.stop();
        assertTrue(stopped.contains("MarketPlacePlus has been disabled!"), stopped);
        // With SQLite's write-ahead log, the -wal file is gone only once the database has been
        // closed.
        assertFalse(Files.exists(dataFolder.resolve("marketplace.db-wal")), "the database is closed");
        // A new host on the same data folder shows what the plugin saved before it stopped.
        host = new ConsoleHost(dataFolder);
        assertTrue(host.start().contains("MarketPlacePlus has been enabled!"));
        assertTrue(run("papi alice mpp_shop_name").contains("= Bakery"));
    }

    @Test
    void aDatabaseThatCannotOpenDisablesThePlugin() throws IOException {
        host.stop();
        Path db = dataFolder.resolve("marketplace.db");
        Files.delete(db);
        // Putting a directory where the database file belongs makes opening it fail.
        Files.createDirectory(db);
        host = new ConsoleHost(dataFolder);

        String out = host.start();
        assertTrue(out.contains("Failed to initialize database! Disabling plugin."), out);
        assertFalse(out.contains("MarketPlacePlus has been enabled!"), out);
        assertFalse(plugin().isEnabled());
    }

    @Test
    void reloadRereadsConfigAndMessagesAndKeepsListings() throws IOException {
        run("join alice op", "join bob", "give alice diamond 1", "cmd alice market sell 10");
        // The reload test switches the auction house off in config and changes the reload message
        // text.
        edit("config.yml", "auction-house:\n  enabled: true", "auction-house:\n  enabled: false");
        edit("lang/en.yml", "reloaded: '&aPlugin reloaded.'", "reloaded: '&aPlugin reloaded!'");

        assertTrue(run("cmd bob market reload").contains("bob: §cYou don't have permission to reload the plugin."));
        // Before the reload the old config is still in force, so the auction house still opens.
        assertTrue(run("cmd bob market").contains("bob [inventory] §8Auction House"));

        String out = run("cmd alice mpadmin reload", "cmd bob market");
        assertTrue(out.contains("alice: §aPlugin reloaded!") && out.contains("bob: §cThe Auction House is disabled."), out);
        // The listing made before the reload is still there afterwards.
        assertEquals(1, plugin().getAuctionManager().getActiveListings().size());
    }

    @Test
    void suspiciousItemsAreRefusedAndHonestOnesListed() {
        // A stick whose display name copies another item's name is refused.
        run("join alice op", "give alice stick 1 &6Nether Star");
        String out = run("cmd alice market sell 100");
        assertTrue(out.contains("alice: §cThis item looks suspicious and can't be listed."), out);
        // The refused item stays in alice's hand.
        assertEquals(Material.STICK, host.player("alice").getInventory().getItemInMainHand().getType());
        assertTrue(plugin().getAuctionManager().getActiveListings().isEmpty());

        // The real item under the same name passes; hold selects hotbar slot 1, so the star is
        // sold and not the stick.
        run("give alice nether_star 1 &6Nether Star", "hold alice 1");
        assertTrue(run("cmd alice market sell 100").contains("alice: §aItem listed"));
        assertEquals(1, plugin().getAuctionManager().getActiveListings().size());
    }
}
