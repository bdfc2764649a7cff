package MPP.marketPlacePlus.tasks;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.gui.BaseGUI;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * Periodic maintenance: settle ended auctions, remove expired listings, drop GUI data for offline
 * players, then save shop data.
 */
public class MarketplaceTask extends BukkitRunnable {
    private final MarketPlacePlus plugin;
    private volatile boolean isProcessing = false;

    public MarketplaceTask(MarketPlacePlus plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        if (isProcessing) return;

        isProcessing = true;

        // Auctions are settled before expired listings are cleaned. Saving comes last so it
        // includes the results of both.
        try {
            // Process ended auctions
            processEndedAuctions();

            // Clean up expired listings
            cleanupExpiredListings();

            // Clean up GUI data held for offline players
            cleanupOfflinePlayers();

            // Save data
            saveData();
        } finally {
            // Reset in finally so an exception in one step does not block every later run.
            isProcessing = false;
        }
    }

    private void processEndedAuctions() {
        plugin.getAuctionManager().processEndedAuctions();
    }

    private void cleanupExpiredListings() {
        plugin.getAuctionManager().cleanupExpiredListings();
    }

    /**
     * The save starts only after run() returns, so isProcessing does not cover it.
     */
    private void saveData() {
        // Save shop data off the main thread
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            plugin.getShopManager().saveShops();
        });
    }

    private void cleanupOfflinePlayers() {
        BaseGUI.cleanupOfflinePlayers();
    }

    /**
     * 20 ticks per second; the first run also waits 5 minutes.
     */
    public void start() {
        // Run every 5 minutes (6000 ticks)
        runTaskTimer(plugin, 6000L, 6000L);
    }
}
