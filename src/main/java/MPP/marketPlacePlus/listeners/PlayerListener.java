package MPP.marketPlacePlus.listeners;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.gui.BaseGUI;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Hands collection-box items over when a player joins and forgets their open menu when they
 * leave.
 */
public class PlayerListener implements Listener {

    /**
     * Items waiting in the collection box go into free inventory slots; whatever does not fit
     * stays in the box and the player is told how many remain.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        MarketPlacePlus plugin = MarketPlacePlus.getInstance();
        if (plugin == null || plugin.getCollectionManager() == null) return;
        plugin.getCollectionManager().tryAutoCollect(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        BaseGUI.removeOpenGUI(event.getPlayer().getUniqueId());
    }
}
