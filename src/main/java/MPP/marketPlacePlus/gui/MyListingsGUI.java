/*
 * Lists the viewing player's own active auction-house listings in a five-row menu, each annotated
 * with price, time left and a cancel hint. Clicking a listing opens `ConfirmCancelGUI` for it.
 * When the player has expired listings, a clock button moves the non-auction ones into their
 * collection box, as far as the box has room, and removes them from the auction manager before
 * redrawing. Listings are fetched fresh on each `setupGUI` call.
 */
package MPP.marketPlacePlus.gui;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.lang.LanguageManager;
import MPP.marketPlacePlus.models.CollectableItem;
import MPP.marketPlacePlus.models.MarketItem;
import MPP.marketPlacePlus.utils.ItemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GUI showing players their active listings
 */
public class MyListingsGUI extends BaseGUI {
    
    private final MarketPlacePlus plugin;
    
    public MyListingsGUI(Player player, MarketPlacePlus plugin) {
        super(player, LanguageManager.color(
            MarketPlacePlus.getInstance().getLanguageManager().get(player, "gui.my-listings.title")), 5);
        this.plugin = plugin;
    }
    
    @Override
    public void setupGUI() {
        fillBorder(Material.ORANGE_STAINED_GLASS_PANE);
        
        // At most 21 listings are drawn, filling the three inner rows of seven slots. Any beyond
        // the 21st are not shown.
        List<MarketItem> myListings = plugin.getAuctionManager().getPlayerListings(player.getUniqueId());
        
        // Display listings
        for (int i = 0; i < Math.min(myListings.size(), 21); i++) {
            MarketItem item = myListings.get(i);
            // Entries with no item stack or no meta are skipped, but their index is still used.
            // Their slot stays empty and the following listings keep their positions.
            if (item.getItemStack() != null) {
                // A clone is decorated so the added lore does not touch the listing's stored item.
                ItemStack display = item.getItemStack().clone();
                ItemMeta meta = display.getItemMeta();
                if (meta != null) {
                    List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                    lore.add("");
                    lore.add("§7\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
                    lore.add(plugin.getLanguageManager().get(player, "gui.my-listings.price", "amount", plugin.getEconomyManager().formatMoney(item.getPrice())));
                    lore.add(plugin.getLanguageManager().get(player, "gui.my-listings.expires", "time", ItemUtils.formatTimeRemaining(item.getExpiryTime())));
                    lore.add("");
                    lore.add(plugin.getLanguageManager().get(player, "gui.my-listings.click-cancel"));
                    meta.setLore(lore);
                    display.setItemMeta(meta);
                    
                    // Maps index to the inner 7-wide area of a 9-wide grid, skipping the two
                    // border columns per row. For example, 0→10, 6→16, 7→19, 13→25, 14→28 and
                    // 20→34.
                    int slot = i + 10 + (i / 7) * 2;
                    setItem(slot, display, e -> {
                        playClickSound();
                        navigateTo(new ConfirmCancelGUI(player, plugin, item));
                    });
                }
            }
        }
        
        // Expired listings
        List<MarketItem> expiredListings = plugin.getAuctionManager().getExpiredListings(player.getUniqueId());
        // The button appears only when at least one expired listing exists when the menu is drawn.
        // The click uses that list as captured then.
        if (!expiredListings.isEmpty()) {
            ItemStack expiredButton = createItem(Material.CLOCK,
                plugin.getLanguageManager().get(player, "gui.my-listings.expired-name"),
                plugin.getLanguageManager().get(player, "gui.my-listings.expired-count", "count", expiredListings.size()),
                plugin.getLanguageManager().get(player, "gui.my-listings.expired-claim"));
            setItem(39, expiredButton, e -> {
                playClickSound();
                // Only as many listings as the collection box has room for are claimed; the
                // others stay for a later claim.
                int room = plugin.getConfig().getInt("collection.max-items", 100)
                    - plugin.getCollectionManager().getItemCount(player.getUniqueId());
                for (MarketItem expired : expiredListings) {
                    // Ended auctions are settled by processEndedAuctions.
                    if (expired.isAuction()) continue;
                    // The counter is tested before decrementing. With max 100 and 98 items held,
                    // room is 2, so two listings are claimed and the third stops the loop. If the
                    // box is full or over, nothing is claimed.
                    if (room-- <= 0) break;
                    plugin.getCollectionManager().addItem(player.getUniqueId(), expired.getItemStack(),
                        CollectableItem.CollectionType.EXPIRED_LISTING, expired.getPrice());
                    // Each listing is removed once its item is in the box. Its id must parse as a
                    // UUID, or UUID.fromString throws.
                    plugin.getAuctionManager().removeListingAdmin(UUID.fromString(expired.getId()));
                }
                // Redraws the menu, and `setupGUI` fetches both lists again, so claimed listings
                // disappear and the button hides once none remain.
                refresh();
            });
        }
        
        // Back button
        ItemStack backButton = createItem(Material.ARROW,
            plugin.getLanguageManager().get(player, "gui.my-listings.back-name"));
        // Always goes to a new `AuctionHouseGUI`, whichever menu opened this one.
        setItem(40, backButton, e -> {
            playClickSound();
            navigateTo(new AuctionHouseGUI(player, plugin));
        });
    }
}
