/*
 * Drives the /mpadmin command and the admin panel screens end to end by feeding console lines
 * through run(), then checks both the printed output and the plug-in's managers. Most tests first
 * call setUpBob to give bob a listing, a shop or both, and the report tests then add
 * carolReportsBob for one pending report. admin always joins as op. Screens are navigated by slot
 * clicks in a fixed order, so each click acts on the screen the previous one opened. Chat lines
 * answer the prompts that the previous click raised.
 */
package MPP.marketPlacePlus;

import MPP.marketPlacePlus.models.MarketItem;
import MPP.marketPlacePlus.models.Report;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The administration jobs (45-59): /mpadmin, the admin panel and its screens, driven through console lines.
 */
class AdminJobsTest extends HostTest {

    /**
     * admin (op) and bob join; bob lists five diamonds for 100 and/or opens BobShop with five diamonds at 10 each,
     * then rejoins, because a player in his first session has not "played before".
     */
    private void setUpBob(boolean listing, boolean shop) {
        run("join admin op", "join bob", "money bob 10000");
        if (listing) {
            // Quick-lists the five held diamonds at 100. The sell command leaves the Auction House
            // open, so bob closes it before the next step.
            run("give bob diamond 5", "cmd bob market sell 100", "close bob");
        }
        if (shop) {
            // Creates BobShop and answers the description prompt with "best diamonds", the text
            // that job56 later finds by search. The clicks that follow put inventory slot 0, the
            // diamonds, into the shop at 10 each, as job50 and job54 read back.
            run("give bob diamond 5", "cmd bob shops create BobShop", "chat bob best diamonds",
                    "click bob 10", "clickinv bob 0", "click bob 11", "click bob 22", "close bob");
        }
        run("quit bob", "join bob");
    }

    /** carol reports bob's listing as a scam from the auction house. */
    private void carolReportsBob() {
        // carol middle-clicks listing slot 10 to start a report, and her next left click on slot
        // 10 picks the reason that job58 later quotes as "Scam / Misleading Item".
        run("join carol", "cmd carol market", "click carol 10 middle", "click carol 10", "close carol");
        // Every test using this helper relies on exactly one pending report existing before the
        // admin screens open.
        assertEquals(1, plugin().getReportManager().getPendingReports().size());
    }

    private UUID id(String name) {
        return host.player(name).getUniqueId();
    }

    @Test
    void job45AdminAccessPanelHelpAndTabCompletion() {
        // Three players cover the three access cases: bob with no admin rights, admin as op, and
        // carol with only the marketplaceplus.admin.manage.* node.
        run("join admin op", "join bob", "join carol", "perm carol marketplaceplus.admin.manage.* true");
        // The trailing space in the tab line asks for completions of the first argument. For bob
        // that list is empty.
        String out = run("cmd bob mpadmin", "tab bob mpadmin ");
        assertTrue(out.contains("bob: §cYou don't have permission to use admin commands."), out);
        assertTrue(out.contains("bob [tab] (none)"), out);
        // A refused command must not open any screen, so no inventory line may appear for bob.
        assertFalse(out.contains("bob [inventory]"), out);

        // Runs the help text, a player-name completion from the prefix "b", and the bare command,
        // which opens the 45-slot Admin Panel named in the inventory title.
        out = run("cmd admin mpadmin help", "tab admin mpadmin ban b", "cmd admin mpadmin");
        assertTrue(out.contains("admin: §e/mpadmin ban <player> <reason> §7- Ban a player from the market"), out);
        assertTrue(out.contains("admin [tab] bob"), out);
        assertTrue(out.contains("admin [inventory] §c§lAdmin Panel (45)"), out);

        // The manage wildcard alone is enough to get in.
        assertTrue(run("cmd carol mpadmin players").contains("carol [inventory] §c§lManage Players - Page 1"));
    }

    @Test
    void job46BanAndUnbanByCommand() {
        setUpBob(true, false);
        // One run shows both sides of the ban: bob receives the reason and admin receives the
        // confirmation.
        String out = run("cmd admin mpadmin ban bob scamming people");
        assertTrue(out.contains("bob: §7Reason: §fscamming people"), out);
        assertTrue(out.contains("admin: §abob is now banned from the market."), out);
        // A ban also removes bob's only listing, so the auction house is left with none.
        assertTrue(plugin().getAuctionManager().getAllListings().isEmpty());
        assertTrue(run("cmd bob market").contains("bob: §cYou have been banned from the market."));

        // Unbanning tells bob, and the same market command then opens the Auction House again.
        out = run("cmd admin mpadmin unban bob", "cmd bob market");
        assertTrue(out.contains("bob: §aYour market access has been restored."), out);
        assertTrue(out.contains("bob [inventory] §8Auction House"), out);
    }

    @Test
    void job47BrowsePlayersBannedFirstWithQuickActions() {
        setUpBob(false, false);
        // carol lists one diamond at 50 and rejoins so that she counts as having played before.
        // bob is then banned with the reason "spam".
        run("join carol", "money carol 100", "give carol diamond 1", "cmd carol market sell 50", "close carol",
                "quit carol", "join carol", "cmd admin mpadmin ban bob spam");

        // bob has no listings but is banned, so he comes before carol and her listing.
        String out = run("cmd admin mpadmin players");
        // bob's red name marks him as banned and carol's green name marks her as not banned.
        assertTrue(out.contains("10: PLAYER_HEAD x1 \"§cbob\""), out);
        assertTrue(out.contains("11: PLAYER_HEAD x1 \"§acarol\""), out);

        // A right click on a player's head prints quick actions in chat and opens no screen.
        out = run("click admin 11 right");
        assertTrue(out.contains("admin: §6§l--- Quick actions for carol ---"), out);
    }

    @Test
    void job48PlayerProfileNavigatesAndBansWithAChatReason() {
        setUpBob(true, false);
        // A left click on bob's head opens his 45-slot profile, which counts his one listing.
        String out = run("cmd admin mpadmin players", "click admin 10");
        assertTrue(out.contains("admin [inventory] §c§lManaging: bob (45)"), out);
        assertTrue(out.contains("§7Active Listings: §e1"), out);
        // From the profile, slot 24 leads to shops (bob has none, so only a chat line appears),
        // slot 22 leads to his listings page, and slot 45 of that page returns to the profile.
        assertTrue(run("click admin 24").contains("admin: §7This player has no shops."));
        assertTrue(run("click admin 22").contains("admin [inventory] §c§lbob's Listings - Page 1"));
        assertTrue(run("click admin 45").contains("admin [inventory] §c§lManaging: bob"));

        // Slot 20 of the profile asks for a ban reason, and admin's next chat line is taken as
        // that reason.
        out = run("click admin 20", "chat admin griefing");
        assertTrue(out.contains("admin: §abob is now banned from the market."), out);
        assertTrue(out.contains("§7Reason: §cgriefing"), out);
        // Checks the ban in the admin manager itself, not only in the messages.
        assertTrue(plugin().getAdminManager().isPlayerBanned(id("bob")));
    }

    @Test
    void job49OnePlayersListingIsRepricedByRightClick() {
        setUpBob(true, false);
        // Opens bob's listings page, where his only listing sits at slot 10.
        run("cmd admin mpadmin players", "click admin 10", "click admin 22");
        // A right click starts a price prompt, and the following chat line becomes the new price.
        assertTrue(run("click admin 10 right").contains("admin: §eType the new price for this listing in chat."));
        String out = run("chat admin 250");
        assertTrue(out.contains("admin: §aPrice changed."), out);
        // bob is told both the old and the new price, $100.00 and $250.00, and the stored price
        // becomes 250.
        assertTrue(out.contains("bob: §e§lPrice Adjustment: §7An admin has adjusted your listing price from §a$100.00 §7to §a$250.00"), out);
        assertEquals(250, plugin().getAuctionManager().getPlayerActiveListings(id("bob")).get(0).getPrice());
        // After the change, admin is put back on bob's listings page.
        assertTrue(out.contains("admin [inventory] §c§lbob's Listings - Page 1"), out);
    }

    @Test
    void job50OnePlayersShopsListItemsAndDelete() {
        setUpBob(false, true);
        // Goes from players to bob's profile, then his shop list, then left-clicks BobShop at slot
        // 10, which prints its items to chat.
        String out = run("cmd admin mpadmin players", "click admin 10", "click admin 24", "click admin 10");
        assertTrue(out.contains("admin: §6§l--- Items in BobShop ---"), out);
        // The item line shows the five diamonds stocked in setUpBob at 10 each.
        assertTrue(out.contains("admin: §7- §fDIAMOND x5 §7for §e$10.0"), out);

        // A right click on the same shop deletes it and notifies bob as its owner.
        out = run("click admin 10 right");
        assertTrue(out.contains("admin: §aShop deleted."), out);
        assertTrue(out.contains("bob: §cOne of your shops was removed by an admin."), out);
        assertTrue(plugin().getShopManager().getAllShops().isEmpty());
    }

    @Test
    void job51AllListingsForceExpireAndDelete() {
        setUpBob(true, false);
        // Shift-right on a listing force-expires it and does not delete it.
        String out = run("cmd admin mpadmin listings", "click admin 10 shift-right");
        assertTrue(out.contains("admin: §aListing expired."), out);
        List<MarketItem> listings = plugin().getAuctionManager().getAllListings();
        // The manager still holds the expired listing and only marks it expired.
        assertTrue(listings.get(0).isExpired());

        // The listings screen is opened again before the delete. A plain left click then removes
        // the listing entirely and tells bob.
        out = run("cmd admin mpadmin listings", "click admin 10");
        assertTrue(out.contains("admin: §aListing deleted."), out);
        assertTrue(out.contains("bob: §cOne of your market listings was removed by an admin."), out);
        assertTrue(plugin().getAuctionManager().getAllListings().isEmpty());
    }

    @Test
    void job52AllShopsOwnerProfileAndDelete() {
        setUpBob(false, true);
        // In the all-shops view, each shop item names its owner.
        String out = run("cmd admin mpadmin shops");
        assertTrue(out.contains("§7Owner: §fbob"), out);
        // Shift-right on a shop jumps to its owner's profile.
        assertTrue(run("click admin 10 shift-right").contains("admin [inventory] §c§lManaging: bob"));

        // The shops screen is reopened because the previous click left the profile open. The right
        // click then deletes the shop.
        out = run("cmd admin mpadmin shops", "click admin 10 right");
        assertTrue(out.contains("admin: §aShop deleted."), out);
        assertTrue(plugin().getShopManager().getAllShops().isEmpty());
    }

    @Test
    void job53ClearDataNeedsConfirmInTheGuiAndNotByCommand() {
        setUpBob(true, true);
        // From bob's profile, slot 30 asks for confirmation in chat. Answering "no" cancels, and
        // both the listing and the shop stay.
        String out = run("cmd admin mpadmin players", "click admin 10", "click admin 30", "chat admin no");
        assertTrue(out.contains("admin: §eClearing cancelled."), out);
        assertEquals(1, plugin().getAuctionManager().getAllListings().size());
        assertEquals(1, plugin().getShopManager().getAllShops().size());

        // The command clears bob's listing and shop in one step, with no confirmation prompt.
        out = run("close admin", "cmd admin mpadmin clear bob");
        assertTrue(out.contains("admin: §aCleared all market data of §ebob§a."), out);
        assertTrue(plugin().getAuctionManager().getAllListings().isEmpty());
        assertTrue(plugin().getShopManager().getAllShops().isEmpty());
    }

    @Test
    void job54ShopDetailsRepriceItemAndDeleteWithConfirm() {
        setUpBob(false, true);
        // A left click on BobShop in the all-shops view opens its details, with the diamonds
        // priced at $10.00.
        String out = run("cmd admin mpadmin shops", "click admin 10");
        assertTrue(out.contains("admin [inventory] §c§lShop Details: BobShop"), out);
        assertTrue(out.contains("§7Price: §a$10.00"), out);

        // A right click on the item at slot 10 asks for a price in chat, and 25 becomes the price
        // of shop item 0.
        out = run("click admin 10 right", "chat admin 25");
        assertTrue(out.contains("admin: §aPrice updated."), out);
        assertEquals(25, plugin().getShopManager().getAllShops().get(0).getItemPrice(0));

        // Slot 49 asks to delete the shop. The shop is removed only after the chat answer
        // "confirm".
        out = run("click admin 49", "chat admin confirm");
        assertTrue(out.contains("admin: §aShop deleted."), out);
        assertTrue(plugin().getShopManager().getAllShops().isEmpty());
    }

    @Test
    void job55StatisticsInChat() {
        setUpBob(true, false);
        // carol buys bob's listing.
        run("join carol", "money carol 500", "cmd carol market", "click carol 10", "click carol 11", "close carol");

        // One sale at 100 gives one transaction and a trade volume of $100.00 in the global stats.
        String out = run("cmd admin mpadmin stats");
        assertTrue(out.contains("admin: §7Transactions: §e1"), out);
        assertTrue(out.contains("admin: §7Trade volume: §a$100.00"), out);

        // Per-player stats count bob's earnings as the full $100.00 sale price and show that he is
        // not banned.
        out = run("cmd admin mpadmin stats bob");
        assertTrue(out.contains("admin: §7Total earnings: §a$100.00"), out);
        assertTrue(out.contains("admin: §7Market ban: §aNo"), out);
        // A name that no player has gives "Player not found."
        assertTrue(run("cmd admin mpadmin stats nobody").contains("admin: §cPlayer not found."));
    }

    @Test
    void job56SearchListingsAndShopsInChat() {
        setUpBob(true, true);
        // The partial text "dia" matches the listing by its material name, and the result line
        // shows the seller and price.
        String out = run("cmd admin mpadmin search dia");
        assertTrue(out.contains("admin: §7- DIAMOND by bob §a($100.0)"), out);
        // The shop matches by its description "best diamonds".
        assertTrue(out.contains("admin: §7- BobShop by bob"), out);

        // A search with no match prints a single refusal line.
        assertTrue(run("cmd admin mpadmin search zzz").contains("admin: §cNothing matches that search."));
    }

    @Test
    void job57ReportQueueStartsAReview() {
        setUpBob(true, false);
        carolReportsBob();
        // Slot 30 of the Admin Panel opens the report queue. carol's pending report shows there as
        // red wool at slot 10, with her as reporter.
        String out = run("cmd admin mpadmin", "click admin 30");
        assertTrue(out.contains("10: RED_WOOL x1 \"§cReport #"), out);
        assertTrue(out.contains("§7Reporter: §ecarol"), out);

        // A right click starts reviewing the report, which moves it from pending to reviewing.
        run("click admin 10 right");
        assertEquals(1, plugin().getReportManager().getReviewingReports().size());
        // Slot 1 switches the queue to reviewing reports, where the same report now shows as
        // yellow wool.
        assertTrue(run("click admin 1").contains("10: YELLOW_WOOL x1"));
    }

    @Test
    void job58WarnOnAReportResolvesIt() {
        setUpBob(true, false);
        carolReportsBob();
        // Goes from the panel to the report queue, left-clicks the report to open it, then uses
        // slot 31 to warn the reported player.
        String out = run("cmd admin mpadmin", "click admin 30", "click admin 10", "click admin 31");
        assertTrue(out.contains("bob: §c§lWarning: §cYou were reported for: §fScam / Misleading Item"), out);
        assertTrue(out.contains("admin: §aPlayer warned and the report resolved."), out);
        // The first resolved report is the one just handled.
        Report report = plugin().getReportManager().getResolvedReports(10).get(0);
        assertEquals(Report.ReportStatus.RESOLVED, report.getStatus());

        // Slot 2 switches the queue to resolved reports, which name the admin who resolved each
        // one.
        out = run("click admin 2");
        assertTrue(out.contains("§7Resolved by: §eadmin"), out);
    }

    @Test
    void job59SettingsStepAndTypedValueAreSaved() {
        run("join admin op");
        // Panel slot 32 opens the settings, slot 11 opens the listing setting, and a left click on
        // slot 10 steps the max listings per player to 11.
        run("cmd admin mpadmin", "click admin 32", "click admin 11", "click admin 10");
        assertEquals(11, plugin().getConfig().getInt("auction-house.max-listings-per-player"));

        // Shift-left asks for a typed value instead of a step, and 3 is entered in chat.
        String out = run("click admin 10 shift-left", "chat admin 3");
        assertTrue(out.contains("admin: §aSetting updated."), out);
        // The value read after the restart is 3, which shows the setting was saved and was not
        // only held in memory.
        restart();
        assertEquals(3, plugin().getConfig().getInt("auction-house.max-listings-per-player"));
    }

    @Test
    void aNewcomerInTheirFirstSessionIsFoundByTheCommands() {
        // bob joins once and never rejoins, so he is still in his first session when he is banned.
        run("join admin op", "join bob");
        // Both the ban and the stats find bob by name, and the stats then report the ban.
        String out = run("cmd admin mpadmin ban bob Spam", "cmd admin mpadmin stats bob");
        assertTrue(out.contains("admin: §abob is now banned from the market."), out);
        assertTrue(out.contains("admin: §7Market ban: §cYes"), out);
        // A ban on a name that no player has is refused.
        assertTrue(run("cmd admin mpadmin ban nobody Spam").contains("admin: §cPlayer not found."));
    }

    @Test
    void searchSkipsTheNameOfASellerTheServerDoesNotKnow() {
        setUpBob(true, false);
        // After the restart bob has not joined again, so the server has no name for the seller of
        // his stored listing.
        restart();
        String out = run("join admin op", "cmd admin mpadmin search bob");
        // A search for bob's name therefore matches nothing.
        assertTrue(out.contains("admin: §cNothing matches that search."), out);
    }
}
