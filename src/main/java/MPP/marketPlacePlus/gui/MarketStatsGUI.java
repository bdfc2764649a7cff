/*
 * Shows a three-row, read-only summary of marketplace counts: active auction-house listings,
 * active player shops, and whether the economy backend is available. The numbers are read once
 * each time `setupGUI` runs, so they are a snapshot until the menu is redrawn. The back button
 * closes the inventory rather than opening another menu.
 */
package MPP.marketPlacePlus.gui;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.lang.LanguageManager;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * GUI showing market statistics
 */
public class MarketStatsGUI extends BaseGUI {
    
    private final MarketPlacePlus plugin;
    
    public MarketStatsGUI(Player player, MarketPlacePlus plugin) {
        super(player, LanguageManager.color(MarketPlacePlus.getInstance().getLanguageManager().get(player, "gui.market-stats.title")), 3);
        this.plugin = plugin;
    }
    
    @Override
    public void setupGUI() {
        fillBorder(Material.PURPLE_STAINED_GLASS_PANE);
        
        // Active listings
        ItemStack activeListings = createItem(Material.CHEST, 
            plugin.getLanguageManager().get(player, "gui.market-stats.listings-name"),
            "§7" + plugin.getAuctionManager().getActiveListings().size() + " items");
        // The count is the size of the list returned at draw time, and clicking the item does
        // nothing.
        setItem(11, activeListings, null);
        
        // Active shops
        ItemStack activeShops = createItem(Material.EMERALD_BLOCK,
            plugin.getLanguageManager().get(player, "gui.market-stats.shops-name"),
            "§7" + plugin.getShopManager().getActiveShops().size() + " shops");
        setItem(13, activeShops, null);
        
        // Economy status
        ItemStack economyStatus = createItem(Material.GOLD_INGOT,
            plugin.getLanguageManager().get(player, "gui.market-stats.economy-name"),
            "§7" + (plugin.getEconomyManager().isAvailable() ? 
                "§aOnline" : "§cOffline"));
        setItem(15, economyStatus, null);
        
        // Back button
        ItemStack backButton = createItem(Material.ARROW,
            plugin.getLanguageManager().get(player, "general.back"));
        // Unlike the other menus' back buttons, this one only closes the inventory.
        setItem(22, backButton, e -> {
            playClickSound();
            player.closeInventory();
        });
    }
}
