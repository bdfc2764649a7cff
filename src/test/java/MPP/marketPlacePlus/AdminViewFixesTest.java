/*
 * Checks in one scenario, run through console lines, that the admin listings screen, the search
 * and the stats reflect sold and deleted listings at once.
 */
package MPP.marketPlacePlus;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The admin screens, statistics and search show the listings as they are now.
 */
class AdminViewFixesTest extends HostTest {

    @Test
    void deletedAndSoldListingsLeaveTheAdminViews() {
        // bob lists diamonds at 100 and carol buys them. bob then lists two gold ingots at 30,
        // which leaves one active listing.
        String out = run("join admin op", "join bob", "join carol", "money bob 1000", "money carol 1000",
                "give bob diamond 5", "cmd bob market sell 100", "close bob",
                "cmd carol market", "click carol 10", "click carol 11", "close carol",
                "give bob gold_ingot 2", "cmd bob market sell 30", "close bob");
        assertTrue(out.contains("carol: §aYou bought"), out);

        out = run("cmd admin mpadmin listings");
        assertFalse(out.contains("DIAMOND"), out);
        // The sold diamonds are gone, and only the gold at $30.00 is counted.
        assertTrue(out.contains("§7Price: §a$30.00") && out.contains("§7Total Listings: §e1"), out);
        // Clicking the gold listing deletes it and redraws the same screen with a total of 0.
        out = run("click admin 10");
        assertTrue(out.contains("admin: §aListing deleted."), out);
        assertTrue(!out.contains("§7Price: §a$30.00") && out.contains("§7Total Listings: §e0"), out);

        out = run("close admin", "cmd admin mpadmin search diamond", "cmd admin mpadmin stats");
        assertTrue(out.contains("admin: §cNothing matches that search."), out);
        assertTrue(out.contains("admin: §7Total listings: §e0"), out);
    }
}
