/*
 * Shows a player their recorded trades in a paged chest menu and lets them switch between every
 * trade, only their purchases and only their sales. Each time setupGUI runs, it reloads the
 * player's trades from the database manager with the argument 100. It keeps the trades that match
 * the current view mode, places one page of them in the inner grid and then adds the mode, page,
 * statistics and close controls. The page index and view mode are the only state kept between
 * draws; the page and mode buttons change them and call refresh.
 */
package MPP.marketPlacePlus.gui;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.lang.LanguageManager;
import MPP.marketPlacePlus.models.TradeHistory;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class TradeHistoryGUI extends BaseGUI {

   private final MarketPlacePlus plugin;
   private final List<TradeHistory> trades;
   /**
    * Zero-based page index; the lore adds one or two to it to show one-based page numbers.
    */
   private int currentPage = 0;
   private ViewMode viewMode = ViewMode.ALL;
   /**
    * Matches the inner grid: slots 10 to 43 without the first and last column of each row, which
    * leaves four rows of seven.
    */
   private static final int ITEMS_PER_PAGE = 28; // 4 rows of 7
   private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm");

   /**
    * The declaration order of the constants is the order cycleViewMode steps through.
    */
   private enum ViewMode {
      ALL("All Trades"),
      PURCHASES("My Purchases"),
      SALES("My Sales");

      private final String displayName;

      ViewMode(String displayName) {
         this.displayName = displayName;
      }
   }

   public TradeHistoryGUI(Player player, MarketPlacePlus plugin) {
      super(player, LanguageManager.color(
         MarketPlacePlus.getInstance().getLanguageManager().get(player, "gui.trade-history.title")), 6);
      this.plugin = plugin;
      this.trades = new ArrayList<>();
   }

   @Override
   public void setupGUI() {
      // Fill borders
      fillBorder(Material.BROWN_STAINED_GLASS_PANE);

      // Load trades
      loadTrades();

      // Display trades for current page
      displayTrades();

      // Setup navigation and controls
      setupControls();
   }

   private void loadTrades() {
      // Cleared first so that a mode switch replaces the earlier selection instead of appending to
      // it.
      trades.clear();

      // Get the player's trades and filter them by view mode
      List<TradeHistory> allTrades = plugin.getDatabaseManager()
         .getPlayerTradeHistory(player.getUniqueId(), 100);

      switch (viewMode) {
         case ALL:
            trades.addAll(allTrades);
            break;
         case PURCHASES:
            for (TradeHistory trade : allTrades) {
               // A trade counts as a purchase when the viewer is its buyer; in ALL mode every
               // returned trade is kept.
               if (trade.getBuyerId().equals(player.getUniqueId())) {
                  trades.add(trade);
               }
            }
            break;
         case SALES:
            for (TradeHistory trade : allTrades) {
               if (trade.getSellerId().equals(player.getUniqueId())) {
                  trades.add(trade);
               }
            }
            break;
      }
   }

   private void displayTrades() {
      // Clear trade slots
      for (int i = 10; i <= 43; i++) {
         // Only columns 1 to 7 are cleared, so the border panes in columns 0 and 8 stay in place.
         if (i % 9 != 0 && i % 9 != 8) { // Skip border columns
            inventory.setItem(i, null);
         }
      }

      // For example, with 40 trades, page index 1 covers list indexes 28 to 39, which is twelve
      // items.
      int startIndex = currentPage * ITEMS_PER_PAGE;
      int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, trades.size());

      int slot = 10;
      for (int i = startIndex; i < endIndex; i++) {
         // After slot 16 the loop reaches 17 (column 8) and 18 (column 0), so it moves on to 19,
         // the first inner slot of the next row.
         while (slot % 9 == 0 || slot % 9 == 8) {
            slot++; // Skip border slots
         }

         if (slot > 43) {
            break;
         }

         TradeHistory trade = trades.get(i);
         ItemStack displayItem = createTradeItem(trade);
         // A null handler means clicking a trade entry does nothing.
         setItem(slot, displayItem, null);

         slot++;
      }
   }

   private ItemStack createTradeItem(TradeHistory trade) {
      // The clone means the added lore does not change the item stack stored in the trade record.
      ItemStack item = trade.getItem().clone();
      ItemMeta meta = item.getItemMeta();

      if (meta != null) {
         // The item's own lore is kept, and the trade details are appended below a blank line and
         // a divider.
         List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();

         lore.add("");
         lore.add("§8§m--------------------");

         // Anyone who is not the buyer sees the seller wording, so a trade where the viewer is on
         // both sides reads as a purchase.
         boolean isBuyer = trade.getBuyerId().equals(player.getUniqueId());
         if (isBuyer) {
            lore.add("§aPurchased from: §f" + trade.getSellerName());
         } else {
            lore.add("§eSold to: §f" + trade.getBuyerName());
         }

         // The per-item price and the total come from separate fields, and both are formatted by
         // the economy manager.
         lore.add("§7Price: §6" + plugin.getEconomyManager().formatMoney(trade.getPricePerItem()));
         lore.add("§7Quantity: §f" + trade.getQuantity());
         lore.add("§7Total: §6" + plugin.getEconomyManager().formatMoney(trade.getPrice()));
         lore.add("§7Date: §f" + trade.getTradeTime().format(DATE_FORMAT));
         lore.add("§7Type: §f" + formatTradeType(trade.getType()));

         meta.setLore(lore);
         item.setItemMeta(meta);
      }

      return item;
   }

   /**
    * Maps the trade type to a translated label: AUCTION_HOUSE and AUCTION share one label, and any
    * other type falls to the unknown key.
    */
   private String formatTradeType(TradeHistory.TradeType type) {
      switch (type) {
         case AUCTION_HOUSE:
         case AUCTION:
            return plugin.getLanguageManager().get(player, "trade.type-auction");
         case PLAYER_SHOP:
            return plugin.getLanguageManager().get(player, "trade.type-shop");
         case DIRECT_TRADE:
            return plugin.getLanguageManager().get(player, "trade.type-direct");
         default:
            return plugin.getLanguageManager().get(player, "trade.type-unknown");
      }
   }

   private void setupControls() {
      // View mode toggle
      ItemStack viewModeItem = createItem(
         Material.COMPASS,
         "§6View Mode: §e" + viewMode.displayName,
         plugin.getLanguageManager().get(player, "gui.trade-history.view-click"),
         "",
         plugin.getLanguageManager().get(player, "gui.trade-history.view-left"),
         plugin.getLanguageManager().get(player, "gui.trade-history.view-right")
      );
      // A left click steps forward through ALL, PURCHASES and SALES, and a right click steps
      // backward; any other click kind only plays the sound.
      setItem(49, viewModeItem, e -> {
         playClickSound();
         if (e.isLeftClick()) {
            cycleViewMode(true);
         } else if (e.isRightClick()) {
            cycleViewMode(false);
         }
      });

      // Previous page
      if (currentPage > 0) {
         // Because currentPage is zero-based, its value is the one-based number of the previous
         // page: on page index 2 the lore reads "page 2".
         ItemStack prevPage = createItem(Material.ARROW,
            plugin.getLanguageManager().get(player, "general.previous"),
            "§7Go to page " + currentPage);
         setItem(48, prevPage, e -> {
            playClickSound();
            currentPage--;
            refresh();
         });
      }

      // Next page
      int totalPages = (int) Math.ceil((double) trades.size() / ITEMS_PER_PAGE);
      // For example, 57 trades give ceil(57/28) = 3 pages, so the next button shows on page
      // indexes 0 and 1; with no trades totalPages is 0 and neither arrow appears.
      if (currentPage < totalPages - 1) {
         ItemStack nextPage = createItem(Material.ARROW,
            plugin.getLanguageManager().get(player, "general.next"),
            "§7Go to page " + (currentPage + 2));
         setItem(50, nextPage, e -> {
            playClickSound();
            currentPage++;
            refresh();
         });
      }

      // Statistics
      ItemStack statsItem = createItem(
         Material.BOOK,
         plugin.getLanguageManager().get(player, "gui.trade-history.info-name"),
         "§7Total trades: §f" + trades.size(),
         "§7Page: §f" + (currentPage + 1) + "/" + Math.max(1, totalPages)
      );
      // Math.max above makes an empty history read page 1/1 instead of 1/0.
      setItem(45, statsItem, null);

      // Close button
      ItemStack backButton = createItem(Material.BARRIER, plugin.getLanguageManager().get(player, "general.close"));
      setItem(53, backButton, e -> {
         playClickSound();
         player.closeInventory();
      });
   }

   private void cycleViewMode(boolean forward) {
      ViewMode[] modes = ViewMode.values();
      int currentIndex = viewMode.ordinal();

      if (forward) {
         viewMode = modes[(currentIndex + 1) % modes.length];
      } else {
         // Adding modes.length before the modulo keeps the index non-negative, because Java's %
         // keeps the sign of the left operand: from ALL (0) it gives (0 - 1 + 3) % 3 = 2, which is
         // SALES.
         viewMode = modes[(currentIndex - 1 + modes.length) % modes.length];
      }

      // Reset because the new mode's list can be shorter than the old page index reaches.
      currentPage = 0; // Reset to first page
      refresh();
   }
}
