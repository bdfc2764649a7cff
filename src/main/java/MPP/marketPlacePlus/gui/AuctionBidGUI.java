/*
 * Shows a five-row inventory screen where a player picks a bid amount for one auction listing and
 * submits it through the auction manager. The constructor starts the mutable bidAmount at the
 * listing's minimum bid, and setupGUI draws the listing, the info book, the confirm and back
 * buttons, then calls updateBidButtons for the adjustment row. Each adjustment click changes
 * bidAmount and calls refresh, so the amount is kept on this instance between clicks. A custom
 * amount typed in chat opens a new instance with that amount. Missing, sold, non-auction or
 * expired listings get only an error item and a back button.
 */
package MPP.marketPlacePlus.gui;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.lang.LanguageManager;
import MPP.marketPlacePlus.models.MarketItem;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class AuctionBidGUI extends BaseGUI {

    private final MarketPlacePlus plugin;
    private final MarketItem auction;
    /**
     * The amount the confirm button submits. The minus buttons keep it at or above the minimum
     * bid, the plus buttons raise it only while the player's balance covers the new value, and
     * chat entry checks only the minimum.
     */
    private double bidAmount;

    public AuctionBidGUI(Player player, MarketPlacePlus plugin, MarketItem auction) {
        super(player, LanguageManager.color(MarketPlacePlus.getInstance().getLanguageManager().get(player, "gui.bid.title")), 5);
        this.plugin = plugin;
        this.auction = auction;
        // Starting at the minimum bid makes the lowest acceptable bid the default. A custom chat
        // amount is written over this after construction.
        this.bidAmount = auction.getMinimumBid();
    }

    @Override
    public void setupGUI() {
        fillBorder(Material.PURPLE_STAINED_GLASS_PANE);

        // A missing listing, a sold one, or a plain listing that is not an auction all get the
        // same ended screen. Returning early skips every bid control, so nothing below runs for
        // such listings.
        if (auction == null || auction.isSold() || !auction.isAuction()) {
            ItemStack error = createItem(Material.BARRIER,
                plugin.getLanguageManager().get(player, "gui.bid.auction-ended"),
                plugin.getLanguageManager().get(player, "gui.bid.no-longer-active"));
            setItem(22, error, null);

            ItemStack back = createItem(Material.ARROW, plugin.getLanguageManager().get(player, "general.back"));
            setItem(31, back, e -> {
                playClickSound();
                navigateTo(new AuctionHouseGUI(player, plugin));
            });
            return;
        }

        // Expiry is checked separately so the player sees a clock and an expired message instead
        // of the generic ended message.
        if (auction.isExpired()) {
            ItemStack error = createItem(Material.CLOCK,
                plugin.getLanguageManager().get(player, "gui.bid.expired"),
                plugin.getLanguageManager().get(player, "gui.bid.has-ended"));
            setItem(22, error, null);

            ItemStack back = createItem(Material.ARROW, plugin.getLanguageManager().get(player, "general.back"));
            setItem(31, back, e -> {
                playClickSound();
                navigateTo(new AuctionHouseGUI(player, plugin));
            });
            return;
        }

        // Up: Auction item with details
        ItemStack displayItem = auction.getItemStack().clone();
        List<String> lore = new ArrayList<>();
        if (displayItem.hasItemMeta() && displayItem.getItemMeta().hasLore()) {
            lore.addAll(displayItem.getItemMeta().getLore());
        }
        lore.add("");
        lore.add(plugin.getLanguageManager().get(player, "gui.bid.seller", "name", auction.getSellerName()));
        lore.add(plugin.getLanguageManager().get(player, "gui.bid.current-bid", "amount",
            plugin.getEconomyManager().formatMoney(auction.getCurrentBid())));
        lore.add(plugin.getLanguageManager().get(player, "gui.bid.bidder", "name",
            auction.getHighestBidderName() != null ? auction.getHighestBidderName() : "None"));
        lore.add(plugin.getLanguageManager().get(player, "gui.bid.total-bids", "count", String.valueOf(auction.getTotalBids())));

        // The remaining time is split into whole hours plus leftover minutes. For example, 125
        // minutes left gives toHours 2 and 125 % 60 = 5, shown as "2h 5m".
        Duration timeLeft = Duration.between(LocalDateTime.now(), auction.getExpiryTime());
        long hours = timeLeft.toHours();
        long minutes = timeLeft.toMinutes() % 60;
        lore.add(plugin.getLanguageManager().get(player, "gui.bid.time-left", "time", hours + "h " + minutes + "m"));

        ItemStack itemWithLore = displayItem.clone();
        ItemMeta meta = itemWithLore.getItemMeta();
        if (meta != null) {
            meta.setLore(lore);
            itemWithLore.setItemMeta(meta);
        }
        setItem(13, itemWithLore, null);

        // Middle: Bid amount adjustment
        updateBidButtons();

        // Left: Auction info
        ItemStack infoItem = createItem(Material.BOOK,
            plugin.getLanguageManager().get(player, "gui.bid.info"),
            "§7Starting Bid: §6" + plugin.getEconomyManager().formatMoney(auction.getStartingBid()),
            "§7Bid Increment: §6" + plugin.getEconomyManager().formatMoney(auction.getBidIncrement()),
            "§7Your Balance: §a" + plugin.getEconomyManager().formatMoney(plugin.getEconomyManager().getBalance(player)),
            "",
            "§7Bidding protects your money",
            "§7until someone outbids you");
        setItem(30, infoItem, null);

        // Check if player is already the highest bidder or is the owner
        boolean isHighestBidder = auction.getHighestBidderId() != null &&
                                  auction.getHighestBidderId().equals(player.getUniqueId());
        boolean isOwner = auction.getSellerId().equals(player.getUniqueId());

        double balance = plugin.getEconomyManager().getBalance(player);
        // Affordability is judged against the chosen bidAmount, not the current highest bid.
        boolean canAfford = balance >= bidAmount;

        // Determine button appearance and state
        Material buttonMaterial = Material.EMERALD_BLOCK;
        String buttonTitle = plugin.getLanguageManager().get(player, "gui.bid.place-bid");
        String buttonAction = plugin.getLanguageManager().get(player, "gui.bid.click-to-bid");

        // The states are tested in priority order: owner, then highest bidder, then funds. Only
        // the first match sets the button's look. The click handler does its own checks when
        // clicked, so this look only reflects the state at draw time.
        if (isOwner) {
            buttonMaterial = Material.BARRIER;
            buttonTitle = plugin.getLanguageManager().get(player, "gui.bid.cannot-bid");
            buttonAction = plugin.getLanguageManager().get(player, "gui.bid.cannot-bid-own");
        } else if (isHighestBidder) {
            buttonMaterial = Material.GOLD_BLOCK;
            buttonTitle = plugin.getLanguageManager().get(player, "gui.bid.highest-bidder");
            buttonAction = plugin.getLanguageManager().get(player, "gui.bid.already-highest");
        } else if (!canAfford) {
            buttonMaterial = Material.REDSTONE_BLOCK;
            buttonTitle = plugin.getLanguageManager().get(player, "gui.bid.insufficient");
            buttonAction = plugin.getLanguageManager().get(player, "gui.bid.cannot-afford");
        }

        // Right: Place bid button
        ItemStack confirmButton = createItem(buttonMaterial,
            buttonTitle,
            "§7Amount: §6" + plugin.getEconomyManager().formatMoney(bidAmount),
            "§7Your balance: §" + (canAfford ? "a" : "c") + plugin.getEconomyManager().formatMoney(balance),
            "",
            buttonAction);
        // The checks run in order: ownership, then permission, then balance, and each failure
        // plays an error sound and stops. Only after all three pass is the listing reloaded and
        // the bid attempted. A failed placeBid only plays a sound here; no message is sent from
        // this method.
        setItem(32, confirmButton, e -> {
            if (isOwner) {
                playErrorSound();
                plugin.getLanguageManager().send(player, "auction.cannot-bid-own");
                return;
            }

            if (!player.hasPermission("marketplaceplus.auction.bid")) {
                playErrorSound();
                plugin.getLanguageManager().send(player, "auction.no-permission-bid");
                return;
            }

            if (!plugin.getEconomyManager().hasBalance(player, bidAmount)) {
                playErrorSound();
                plugin.getLanguageManager().send(player, "general.insufficient-funds");
                return;
            }

            // The listing is fetched again by id because the captured auction may have been sold
            // or may have expired after the screen was drawn. In that case the player is sent back
            // to the auction house.
            MarketItem current = plugin.getAuctionManager().getListing(auction.getId());
            if (current != null && !current.isSold() && !current.isExpired()) {
                if (plugin.getAuctionManager().placeBid(player, auction.getId(), bidAmount)) {
                    playSuccessSound();
                    refresh();
                } else {
                    playErrorSound();
                }
            } else {
                playErrorSound();
                plugin.getLanguageManager().send(player, "auction.no-longer-active");
                navigateTo(new AuctionHouseGUI(player, plugin));
            }
        });

        // Cancel
        ItemStack cancelButton = createItem(Material.BARRIER, plugin.getLanguageManager().get(player, "general.back"));
        // Slot 33 returns to the auction house without placing a bid; bidAmount is discarded with
        // this instance.
        setItem(33, cancelButton, e -> {
            playClickSound();
            navigateTo(new AuctionHouseGUI(player, plugin));
        });
    }

    /**
     * Builds the adjustment row: slots 19 and 20 lower the amount, 22 opens chat entry, and 24 and
     * 25 raise it, in steps of ten times and one times the auction's bid increment. For example,
     * with increment 5, minimum 100 and amount 120, "-50" is refused because 70 < 100, while "-5"
     * gives 115.
     */
    private void updateBidButtons() {
        double increment = auction.getBidIncrement();

        // Decrease buttons
        ItemStack decrease10 = createItem(Material.RED_STAINED_GLASS_PANE, "§c-" + plugin.getEconomyManager().formatMoney(increment * 10));
        setItem(19, decrease10, e -> {
            // A refused decrease does nothing at all: no sound, no message and no redraw.
            if (bidAmount - (increment * 10) >= auction.getMinimumBid()) {
                playClickSound();
                bidAmount -= (increment * 10);
                refresh();
            }
        });

        ItemStack decrease1 = createItem(Material.RED_STAINED_GLASS_PANE, "§c-" + plugin.getEconomyManager().formatMoney(increment));
        setItem(20, decrease1, e -> {
            if (bidAmount - increment >= auction.getMinimumBid()) {
                playClickSound();
                bidAmount -= increment;
                refresh();
            }
        });

        // Current amount display (center)
        ItemStack bidDisplay = createItem(Material.GOLD_INGOT,
            plugin.getLanguageManager().get(player, "gui.bid.your-bid"),
            "§7Amount: §6" + plugin.getEconomyManager().formatMoney(bidAmount),
            "§7Minimum: §6" + plugin.getEconomyManager().formatMoney(auction.getMinimumBid()),
            "",
            plugin.getLanguageManager().get(player, "gui.bid.enter-custom"));
        // The inventory is closed so the player can type in chat. The reply callback runs later,
        // after this screen is gone.
        setItem(22, bidDisplay, e -> {
            playClickSound();
            player.closeInventory();
            plugin.getLanguageManager().send(player, "gui.bid.bid-prompt");

            plugin.getChatInputManager().waitForInput(player, input -> {
                try {
                    // Text that is not a number ends in the catch block with only a message;
                    // neither that case nor a too-low amount reopens the screen.
                    double amount = Double.parseDouble(input);
                    if (amount >= auction.getMinimumBid()) {
                        bidAmount = amount;
                        // The new GUI starts at the minimum bid, so carry the entered amount over
                        AuctionBidGUI reopened = new AuctionBidGUI(player, plugin, auction);
                        reopened.bidAmount = amount;
                        reopened.open();
                    } else {
                        plugin.getLanguageManager().send(player, "auction.bid-too-low",
                            "amount", plugin.getEconomyManager().formatMoney(auction.getMinimumBid()));
                    }
                } catch (NumberFormatException ex) {
                    plugin.getLanguageManager().send(player, "general.invalid-amount");
                }
            });
        });

        // Increase buttons
        ItemStack increase1 = createItem(Material.GREEN_STAINED_GLASS_PANE, "§a+" + plugin.getEconomyManager().formatMoney(increment));
        setItem(24, increase1, e -> {
            // Increases are limited only by the player's balance. For example, with balance 130,
            // amount 120 and increment 5, "+5" gives 125, but "+50" is refused because 170 is more
            // than the balance.
            if (plugin.getEconomyManager().hasBalance(player, bidAmount + increment)) {
                playClickSound();
                bidAmount += increment;
                refresh();
            }
        });

        ItemStack increase10 = createItem(Material.GREEN_STAINED_GLASS_PANE, "§a+" + plugin.getEconomyManager().formatMoney(increment * 10));
        setItem(25, increase10, e -> {
            // Like the single step, a refused ten-step gives no feedback, so a player whose
            // balance is close to the amount may see nothing happen.
            if (plugin.getEconomyManager().hasBalance(player, bidAmount + (increment * 10))) {
                playClickSound();
                bidAmount += (increment * 10);
                refresh();
            }
        });
    }
}
