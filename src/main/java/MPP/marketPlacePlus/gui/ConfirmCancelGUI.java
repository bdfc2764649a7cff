/*
 * Asks a player to confirm cancelling one of their own listings on a three-row screen, with the
 * listed item in the centre, confirm at slot 11 and keep at slot 15. Confirm checks the cancel
 * permission and then asks the auction manager to cancel the listing by id. Success returns to
 * MyListingsGUI, while failure leaves this screen open. Keep returns without changing anything.
 */
package MPP.marketPlacePlus.gui;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.lang.LanguageManager;
import MPP.marketPlacePlus.models.MarketItem;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ConfirmCancelGUI extends BaseGUI {
    
    private final MarketPlacePlus plugin;
    private final MarketItem item;
    
    public ConfirmCancelGUI(Player player, MarketPlacePlus plugin, MarketItem item) {
        super(player, LanguageManager.color(MarketPlacePlus.getInstance().getLanguageManager().get(player, "gui.cancel-listing.title")), 3);
        this.plugin = plugin;
        this.item = item;
    }
    
    @Override
    public void setupGUI() {
        fillBorder(Material.RED_STAINED_GLASS_PANE);
        
        // No click action is passed, so the item is display only.
        setItem(13, item.getItemStack(), null);
        
        ItemStack confirmButton = createItem(Material.EMERALD_BLOCK, 
            plugin.getLanguageManager().get(player, "gui.cancel-listing.confirm-name"),
            plugin.getLanguageManager().get(player, "gui.cancel-listing.confirm-desc"));
        setItem(11, confirmButton, e -> {
            // The permission is checked when the player clicks, not when the screen opens.
            if (!player.hasPermission("marketplaceplus.auction.cancel")) {
                playErrorSound();
                plugin.getLanguageManager().send(player, "auction.no-permission-cancel");
                return;
            }
            // A false result sends a failure message and keeps this screen open, so the player can
            // try again or choose keep.
            if (plugin.getAuctionManager().cancelListing(player, item.getId())) {
                playSuccessSound();
                plugin.getLanguageManager().send(player, "auction.listing-cancelled");
                navigateTo(new MyListingsGUI(player, plugin));
            } else {
                playErrorSound();
                plugin.getLanguageManager().send(player, "auction.cancel-failed");
            }
        });
        
        ItemStack cancelButton = createItem(Material.REDSTONE_BLOCK, 
            plugin.getLanguageManager().get(player, "gui.cancel-listing.keep-name"),
            plugin.getLanguageManager().get(player, "gui.cancel-listing.keep-desc"));
        setItem(15, cancelButton, e -> {
            playClickSound();
            navigateTo(new MyListingsGUI(player, plugin));
        });
    }
}
