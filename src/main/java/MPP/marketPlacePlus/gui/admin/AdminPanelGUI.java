/*
 * Draws the admin hub: a statistics book read from the admin manager, buttons that open the
 * player, listing, shop, report and settings screens, and a plugin reload button. The statistics
 * and the online admin count are read each time setupGUI runs, so clicking the book redraws them
 * with current values. Each sub-screen opens through navigateTo with a new instance, and the paged
 * ones open at page 1.
 */
package MPP.marketPlacePlus.gui.admin;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.gui.BaseGUI;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Main admin panel GUI with comprehensive controls
 */
public class AdminPanelGUI extends BaseGUI {

   private final MarketPlacePlus plugin;
   
   public AdminPanelGUI(MarketPlacePlus plugin, Player player) {
      super(player, "§c§lAdmin Panel", 5);
      this.plugin = plugin;
   }
   
   @Override
   public void setupGUI() {
      // Fill borders with red glass
      fillBorder(Material.RED_STAINED_GLASS_PANE);

      // Statistics section
      Map<String, Object> stats = plugin.getAdminManager().getMarketStatistics();
      // %.2f needs totalVolume to be a Float, Double or BigDecimal; an Integer or Long value would
      // throw IllegalFormatConversionException while the panel is drawn.
      ItemStack statsItem = createItem(Material.BOOK, "§6§lMarket Statistics",
         "§7Total Listings: §e" + stats.get("totalListings"),
         "§7Total Shops: §e" + stats.get("totalShops"),
         "§7Banned Players: §c" + stats.get("totalBannedPlayers"),
         "§7Total Transactions: §e" + stats.get("totalTransactions"),
         "§7Total Volume: §a$" + String.format("%.2f", stats.get("totalVolume")),
         "",
         "§eClick to refresh");
      setItem(4, statsItem, e -> refresh());
      
      // Manage Players
      ItemStack playersItem = createItem(Material.PLAYER_HEAD, "§e§lManage Players", 
         "§7View and manage all players",
         "§7Ban/unban players from market",
         "§7Clear player data",
         "§7View player statistics",
         "",
         "§eClick to open");
      setItem(20, playersItem, e -> navigateTo(new AdminPlayersGUI(plugin, player, 1)));
      
      // Manage Listings
      ItemStack listingsItem = createItem(Material.GOLD_INGOT, "§e§lManage Listings", 
         "§7View all active listings",
         "§7Delete inappropriate listings",
         "§7Force expire listings",
         "§7Adjust listing prices",
         "",
         "§eClick to open");
      setItem(22, listingsItem, e -> navigateTo(new AdminListingsGUI(plugin, player, 1)));
      
      // Manage Shops
      ItemStack shopsItem = createItem(Material.CHEST, "§e§lManage Shops", 
         "§7View all player shops",
         "§7Delete inappropriate shops",
         "§7Edit shop details",
         "§7Manage shop items",
         "",
         "§eClick to open");
      setItem(24, shopsItem, e -> navigateTo(new AdminShopsGUI(plugin, player, 1)));
      
      // View Alerts & Reports
      ItemStack alertsItem = createItem(Material.BELL, "§c§lAlerts & Reports", 
         "§7View reported listings",
         "§7View reported shops",
         "§7View flagged transactions",
         "§7Active admins: §a" + plugin.getAdminManager().getOnlineAdmins().size(),
         "",
         "§eClick to view");
      setItem(30, alertsItem, e -> {
         playClickSound();
         navigateTo(new AdminReportsGUI(plugin, player));
      });
      
      // Admin Settings
      ItemStack settingsItem = createItem(Material.REDSTONE, "§c§lAdmin Settings", 
         "§7Configure admin alerts",
         "§7Set auto-moderation rules",
         "§7Configure ban settings",
         "§7Webhook notifications",
         "",
         "§eClick to configure");
      // The settings screen opens on its MAIN category.
      setItem(32, settingsItem, e -> navigateTo(new AdminSettingsGUI(plugin, player, AdminSettingsGUI.SettingsCategory.MAIN)));
      
      // Reload Plugin
      ItemStack reloadItem = createItem(Material.EMERALD, "§a§lReload Plugin", 
         "§7Reload configuration files",
         "§7Refresh all data",
         "",
         "§c§lWarning: §7This may cause",
         "§7temporary disruption",
         "",
         "§eClick to reload");
      setItem(40, reloadItem, e -> {
         // The reload permission is checked at click time, not when the panel is drawn, so every
         // viewer of the panel sees the button.
         if (plugin.getAdminManager().hasSpecificPermission(player, "reload")) {
            plugin.reload();
            plugin.getLanguageManager().send(player, "ext.admin2.plugin-reloaded");
            playSuccessSound();
            // Redraws after the reload so that the statistics and the admin count are read again.
            refresh();
         } else {
            plugin.getLanguageManager().send(player, "ext.admin2.no-permission-reload");
            playErrorSound();
         }
      });
   }
}
