/*
 * Shows one player's active listings to an admin as a six-row inventory, 28 listings per page,
 * with a back button to that player's manage screen and a summary book. setupGUI reads the
 * listings fresh on each draw, takes the slice for the current page, and adds price, age, type and
 * admin-action lore to a copy of each listed item. Each listing's click handler sends shift, left
 * and right clicks to force-expire, delete or a chat-driven price change through the admin
 * manager. Afterwards it redraws, or reopens this page, so the list shows the change.
 */
package MPP.marketPlacePlus.gui.admin;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.gui.BaseGUI;
import MPP.marketPlacePlus.models.MarketItem;
import MPP.marketPlacePlus.utils.TimeUtils;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class AdminPlayerListingsGUI extends BaseGUI {

    private final MarketPlacePlus plugin;
    private final OfflinePlayer targetPlayer;
    /**
     * One-based page number: page 1 starts at listing index 0, and the title shows it unchanged.
     */
    private final int page;
    /**
     * Set by setupGUI, not the constructor, so it is null until the first draw.
     */
    private List<MarketItem> playerListings;
    private static final int ITEMS_PER_PAGE = 28;

    public AdminPlayerListingsGUI(MarketPlacePlus plugin, Player player, OfflinePlayer targetPlayer, int page) {
        super(player, "§c§l" + targetPlayer.getName() + "'s Listings - Page " + page, 6);
        this.plugin = plugin;
        this.targetPlayer = targetPlayer;
        this.page = page;
    }

    @Override
    public void setupGUI() {
        // Read on every draw, so a delete or expire leaves the redrawn list.
        playerListings = plugin.getAuctionManager().getPlayerActiveListings(targetPlayer.getUniqueId());
        fillBorder(Material.RED_STAINED_GLASS_PANE);

        // Back button
        ItemStack backButton = createItem(Material.BARRIER, "§cBack to Player",
                "§7Return to " + targetPlayer.getName() + "'s profile");
        setItem(45, backButton, e -> navigateTo(new AdminPlayerManageGUI(plugin, player, targetPlayer)));

        // Info item
        ItemStack infoItem = createItem(Material.BOOK, "§e§lListing Info",
                "§7Player: §f" + targetPlayer.getName(),
                "§7Total Listings: §e" + playerListings.size(),
                "",
                "§cClick listings to manage them");
        setItem(49, infoItem, null);

        // Display listings
        int startIndex = (page - 1) * ITEMS_PER_PAGE;
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, playerListings.size());

        // Slots run left to right over the four inner rows, 10–16, 19–25, 28–34 and 37–43. That is
        // exactly 28 places, matching ITEMS_PER_PAGE.
        int slot = 10;
        for (int i = startIndex; i < endIndex; i++) {
            while (slot % 9 == 0 || slot % 9 == 8) {
                slot++; // Skip border columns
            }
            // After slot 43 the skip loop lands on 46, so this check keeps items off the bottom
            // row that holds the back and info buttons.
            if (slot >= 44) break;

            MarketItem listing = playerListings.get(i);
            // Cloned so the admin lore goes on the display copy and not on the stack stored in the
            // listing.
            ItemStack displayItem = listing.getItemStack().clone();
            ItemMeta meta = displayItem.getItemMeta();

            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§7§m                              ");
            lore.add("§7Price: §a$" + String.format("%.2f", listing.getPrice()));
            // Elapsed time since listing: the listed time carries no zone, so it is read in the
            // server's default zone and then subtracted from the current epoch millis.
            lore.add("§7Listed: §e" + TimeUtils.formatTime(
                    System.currentTimeMillis() - listing.getListedTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()));

            if (listing.isAuction()) {
                lore.add("§7Type: §dAuction");
                lore.add("§7Current Bid: §a$" + String.format("%.2f", listing.getCurrentBid()));
                lore.add("§7Bidders: §e" + listing.getBidders().size());
            } else {
                lore.add("§7Type: §6Buy Now");
            }

            lore.add("");
            lore.add("§c§lAdmin Actions:");
            lore.add("§e§lLeft Click §7to delete");
            lore.add("§e§lRight Click §7to adjust price");
            lore.add("§e§lShift-Click §7to force expire");
            meta.setLore(lore);
            displayItem.setItemMeta(meta);

            setItem(slot, displayItem, e -> {
                // Shift first: a shift-click also reports isLeftClick or isRightClick.
                if (e.isShiftClick()) {
                    if (plugin.getAdminManager().forceExpireListing(listing.getIdAsUUID(), player)) {
                        plugin.getLanguageManager().send(player, "ext.admin2.listing-expired-success");
                        playSuccessSound();
                        refresh();
                    } else {
                        plugin.getLanguageManager().send(player, "ext.admin2.listing-expire-failed");
                        playErrorSound();
                    }
                } else if (e.isLeftClick()) {
                    if (plugin.getAdminManager().deleteMarketListing(listing.getIdAsUUID(), player)) {
                        plugin.getLanguageManager().send(player, "ext.admin2.listing-deleted-success");
                        playSuccessSound();
                        refresh();
                    } else {
                        plugin.getLanguageManager().send(player, "ext.admin2.listing-delete-failed");
                        playErrorSound();
                    }
                } else if (e.isRightClick()) {
                    // The inventory is closed so the admin can type into chat; the callback opens
                    // a new page rather than reusing this one.
                    player.closeInventory();
                    plugin.getLanguageManager().send(player, "ext.admin2.listing-price-prompt");
                    MarketPlacePlus.getInstance().getChatInputManager().waitForInput(player, input -> {
                        try {
                            // Input like "12.5" parses, text such as "abc" throws and lands in the
                            // catch, and zero or negative values are refused before they reach the
                            // admin manager.
                            double newPrice = Double.parseDouble(input);
                            if (newPrice <= 0) {
                                plugin.getLanguageManager().send(player, "ext.admin2.price-greater-zero");
                            } else if (plugin.getAdminManager().adjustListingPrice(listing.getIdAsUUID(), newPrice, player)) {
                                plugin.getLanguageManager().send(player, "ext.admin2.price-adjusted");
                            } else {
                                plugin.getLanguageManager().send(player, "ext.admin2.price-adjust-failed");
                            }
                        } catch (NumberFormatException ex) {
                            plugin.getLanguageManager().send(player, "ext.admin2.invalid-price-format");
                        }
                        // Runs after every outcome, including bad input, so the admin always
                        // returns to the same page with the listings read again.
                        new AdminPlayerListingsGUI(plugin, player, targetPlayer, page).open();
                    });
                }
            });

            slot++;
        }

        // Navigation
        int maxPages = (playerListings.size() - 1) / ITEMS_PER_PAGE;
        // The current page is passed zero-based (page − 1) to match maxPages; the two callbacks
        // open the neighbouring one-based pages.
        addNavigationButtons(page - 1, maxPages,
                () -> navigateTo(new AdminPlayerListingsGUI(plugin, player, targetPlayer, page - 1)),
                () -> navigateTo(new AdminPlayerListingsGUI(plugin, player, targetPlayer, page + 1)));
    }
}
