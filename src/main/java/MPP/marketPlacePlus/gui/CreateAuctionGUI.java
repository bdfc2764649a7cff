/*
 * Lets a player set the starting bid, bid increment and duration for an item they are putting up
 * for auction, then submits it to the auction manager. Each value can be stepped with the side
 * buttons, which change the field and call `refresh()`, or typed in chat, which closes the menu
 * and opens a new instance built with the updated values. The item stays held by the menu. The
 * `confirmed` flag decides whether closing the inventory gives the item back, so every path that
 * closes or leaves on purpose sets it first. Cancel hands the item and current starting bid to
 * `SellItemGUI`.
 */
package MPP.marketPlacePlus.gui;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.lang.LanguageManager;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;

/**
 * GUI for creating auction - set starting bid, increment, and duration
 */
public class CreateAuctionGUI extends BaseGUI {
    
    private final MarketPlacePlus plugin;
    private final ItemStack auctionItem;
    private double startingBid;
    private double bidIncrement;
    private int duration = 24; // Default 24 hours
    /**
     * Set to true before any deliberate close or navigation (submit, cancel, chat-input prompts)
     * so `handleClose` does not return the item. Left false, a plain close gives it back.
     */
    private boolean confirmed = false;
    
    /**
     * Limits come from config at construction. `maxBid` bounds the starting bid, while the
     * increment's upper bound is the literal 10000.0 used in its handlers.
     */
    private final double minBid;
    private final double maxBid;
    private final double minIncrement;
    
    /**
     * A fresh menu starts at the configured minimum bid and minimum increment, with the 24-hour
     * default duration.
     */
    public CreateAuctionGUI(Player player, MarketPlacePlus plugin, ItemStack item) {
        super(player, LanguageManager.color(
            MarketPlacePlus.getInstance().getLanguageManager()
                .get(player, "gui.create-auction.title")), 4);
        this.plugin = plugin;
        this.auctionItem = item;
        this.minBid = plugin.getConfig().getDouble("auction-house.auctions.min-starting-bid", 100.0);
        this.maxBid = plugin.getConfig().getDouble("auction-house.auctions.max-starting-bid", 100000.0);
        this.minIncrement = plugin.getConfig().getDouble("auction-house.auctions.min-bid-increment", 10.0);
        this.startingBid = minBid;
        this.bidIncrement = minIncrement;
    }
    
    /**
     * Used when reopening after chat input. The passed bid, increment and duration are stored as
     * given, with no clamping to the config limits, so the caller's own range checks are what keep
     * them valid.
     */
    public CreateAuctionGUI(Player player, MarketPlacePlus plugin, ItemStack item, 
                           double startingBid, double bidIncrement, int duration) {
        super(player, LanguageManager.color(
            MarketPlacePlus.getInstance().getLanguageManager()
                .get(player, "gui.create-auction.title")), 4);
        this.plugin = plugin;
        this.auctionItem = item;
        this.minBid = plugin.getConfig().getDouble("auction-house.auctions.min-starting-bid", 100.0);
        this.maxBid = plugin.getConfig().getDouble("auction-house.auctions.max-starting-bid", 100000.0);
        this.minIncrement = plugin.getConfig().getDouble("auction-house.auctions.min-bid-increment", 10.0);
        this.startingBid = startingBid;
        this.bidIncrement = bidIncrement;
        this.duration = duration;
    }
    
    /**
     * Draws the bordered layout with the item in slot 13, the bid and increment rows, duration
     * controls and submit/cancel. The listing fee on the submit button is `startingBid` times the
     * configured percentage over 100. For example, 1,000 at 5 shows 50.
     */
    @Override
    public void setupGUI() {
        // Border
        fillBorder(Material.PURPLE_STAINED_GLASS_PANE);
        
        // Show item to be auctioned (center)
        setItem(13, auctionItem, null);
        
        // Starting bid controls
        updateBidButtons();
        
        // Duration controls
        updateDurationButtons();
        
        // Create button
        ItemStack confirmButton = createItem(Material.EMERALD_BLOCK,
            plugin.getLanguageManager().get(player, "gui.create-auction.create-name"),
            "§7Item: §f" + auctionItem.getType().name(),
            "§7Starting Bid: §6" + plugin.getEconomyManager().formatMoney(startingBid),
            "§7Bid Increment: §6" + plugin.getEconomyManager().formatMoney(bidIncrement),
            "§7Duration: §b" + duration + " hours",
            "",
            "§7Listing Fee: §c" + plugin.getEconomyManager().formatMoney(
                startingBid * plugin.getConfig().getDouble("auction-house.listing-fee-percentage") / 100.0),
            "",
            plugin.getLanguageManager().get(player, "gui.create-auction.create-click")
        );
        // On success the flag is set before closing so the item, now passed to `createAuction`, is
        // not also given back. On failure the menu stays open and still holds the item.
        setItem(31, confirmButton, e -> {
            if (plugin.getAuctionManager().createAuction(player, auctionItem, startingBid, 
                                                          bidIncrement, duration)) {
                confirmed = true;
                playSuccessSound();
                player.closeInventory();
            } else {
                playErrorSound();
            }
        });
        
        // Cancel button
        ItemStack cancelButton = createItem(Material.REDSTONE_BLOCK,
            plugin.getLanguageManager().get(player, "general.cancel"));
        setItem(32, cancelButton, e -> {
            // Navigating away would fire a close, so the flag keeps the item from being returned.
            // `SellItemGUI` receives the item instead.
            confirmed = true; // Prevent returning item on close
            playClickSound();
            navigateTo(new SellItemGUI(player, plugin, auctionItem, startingBid));
        });
    }
    
    @Override
    public void handleClose(InventoryCloseEvent event) {
        // The base close handling runs first. The item is then returned only if no deliberate exit
        // set `confirmed`.
        super.handleClose(event);
        
        // Return item when GUI closes (unless confirmed)
        if (!confirmed && auctionItem != null) {
            giveBack(auctionItem);
            plugin.getLanguageManager().send(player, "auction.auction-cancelled-input");
        }
    }
    
    /**
     * Update bid amount buttons
     */
    private void updateBidButtons() {
        // Decrease bid button
        ItemStack startBidDecrease = createItem(Material.RED_STAINED_GLASS_PANE,
            plugin.getLanguageManager().get(player, "gui.create-auction.minus-100"),
            "§7Current: §6" + plugin.getEconomyManager().formatMoney(startingBid));
        // Steps down by 100 but never below `minBid`. With min 100, a bid of 150 becomes 100, and
        // at 100 the click does nothing, not even a sound.
        setItem(10, startBidDecrease, e -> {
            if (startingBid > minBid) {
                playClickSound();
                startingBid = Math.max(minBid, startingBid - 100.0);
                refresh();
            }
        });
        
        // Starting bid display/input
        ItemStack startBidItem = createItem(Material.GOLD_INGOT, 
            plugin.getLanguageManager().get(player, "gui.create-auction.starting-bid-name"),
            "§7Current: §6" + plugin.getEconomyManager().formatMoney(startingBid),
            "",
            plugin.getLanguageManager().get(player, "gui.create-auction.starting-bid-click"));
        setItem(11, startBidItem, e -> {
            playClickSound();
            // The flag is raised before closing so the item is not returned while waiting for
            // chat. The new instance opened by the callback holds the item from then on.
            confirmed = true;
            player.closeInventory();
            plugin.getLanguageManager().send(player, "auction.starting-bid-prompt");
            
            plugin.getChatInputManager().waitForInput(player, input -> {
                try {
                    double amount = Double.parseDouble(input);
                    
                    // The negated range test also rejects NaN, since "NaN" parses but fails both
                    // comparisons. Infinity fails the `maxBid` bound.
                    if (!(amount >= minBid && amount <= maxBid)) {
                        plugin.getLanguageManager().send(player, "ext.auction.bid-amount-between",
                            "min", plugin.getEconomyManager().formatMoney(minBid),
                            "max", plugin.getEconomyManager().formatMoney(maxBid));
                        // Reopens with the previous values so a bad entry keeps the player's
                        // earlier settings.
                        new CreateAuctionGUI(player, plugin, auctionItem, startingBid, bidIncrement, duration).open();
                        return;
                    }
                    
                    new CreateAuctionGUI(player, plugin, auctionItem, amount, bidIncrement, duration).open();
                    
                } catch (NumberFormatException ex) {
                    plugin.getLanguageManager().send(player, "general.invalid-amount");
                    new CreateAuctionGUI(player, plugin, auctionItem, startingBid, bidIncrement, duration).open();
                }
            });
        });
        
        // Increase bid button
        ItemStack startBidIncrease = createItem(Material.GREEN_STAINED_GLASS_PANE,
            plugin.getLanguageManager().get(player, "gui.create-auction.plus-100"),
            "§7Current: §6" + plugin.getEconomyManager().formatMoney(startingBid));
        // Steps up by 100 and clamps to `maxBid`. With max 100,000, a bid of 99,950 becomes
        // 100,000.
        setItem(12, startBidIncrease, e -> {
            if (startingBid < maxBid) {
                playClickSound();
                startingBid = Math.min(maxBid, startingBid + 100.0);
                refresh();
            }
        });
        
        // Decrease increment button
        ItemStack incrementDecrease = createItem(Material.RED_STAINED_GLASS_PANE,
            plugin.getLanguageManager().get(player, "gui.create-auction.minus-10"),
            "§7Current: §6" + plugin.getEconomyManager().formatMoney(bidIncrement));
        // Steps down by 10 but never below `minIncrement`. With min 10, an increment of 15 becomes
        // 10.
        setItem(14, incrementDecrease, e -> {
            if (bidIncrement > minIncrement) {
                playClickSound();
                bidIncrement = Math.max(minIncrement, bidIncrement - 10.0);
                refresh();
            }
        });
        
        // Bid increment display/input
        ItemStack incrementItem = createItem(Material.GOLD_NUGGET,
            plugin.getLanguageManager().get(player, "gui.create-auction.bid-increment-name"),
            "§7Current: §6" + plugin.getEconomyManager().formatMoney(bidIncrement),
            plugin.getLanguageManager().get(player, "gui.create-auction.bid-increment-desc"),
            "",
            plugin.getLanguageManager().get(player, "gui.create-auction.starting-bid-click"));
        setItem(15, incrementItem, e -> {
            playClickSound();
            confirmed = true;
            player.closeInventory();
            plugin.getLanguageManager().send(player, "auction.bid-increment-prompt");
            
            plugin.getChatInputManager().waitForInput(player, input -> {
                try {
                    double amount = Double.parseDouble(input);
                    
                    // Accepts from `minIncrement` up to a fixed 10,000. NaN is rejected the same
                    // way as for the bid. The message passes only the minimum.
                    if (!(amount >= minIncrement && amount <= 10000.0)) {
                        plugin.getLanguageManager().send(player, "ext.auction.increment-amount-between",
                            "min", plugin.getEconomyManager().formatMoney(minIncrement));
                        new CreateAuctionGUI(player, plugin, auctionItem, startingBid, bidIncrement, duration).open();
                        return;
                    }
                    
                    new CreateAuctionGUI(player, plugin, auctionItem, startingBid, amount, duration).open();
                    
                } catch (NumberFormatException ex) {
                    plugin.getLanguageManager().send(player, "general.invalid-amount");
                    new CreateAuctionGUI(player, plugin, auctionItem, startingBid, bidIncrement, duration).open();
                }
            });
        });
        
        // Increase increment button
        ItemStack incrementIncrease = createItem(Material.GREEN_STAINED_GLASS_PANE,
            plugin.getLanguageManager().get(player, "gui.create-auction.plus-10"),
            "§7Current: §6" + plugin.getEconomyManager().formatMoney(bidIncrement));
        // Steps up by 10 and clamps to 10,000, matching the typed-input ceiling.
        setItem(16, incrementIncrease, e -> {
            if (bidIncrement < 10000.0) {
                playClickSound();
                bidIncrement = Math.min(10000.0, bidIncrement + 10.0);
                refresh();
            }
        });
    }
    
    /**
     * Update duration buttons
     */
    private void updateDurationButtons() {
        // Decrease duration
        ItemStack durationDecrease = createItem(Material.RED_STAINED_GLASS_PANE,
            plugin.getLanguageManager().get(player, "gui.create-auction.minus-6h"),
            "§7Current: §b" + duration + " hours");
        // Subtracts 6 only while above 6. So 24 becomes 18, 7 becomes 1, and 6 or less stays
        // unchanged.
        setItem(19, durationDecrease, e -> {
            if (duration > 6) {
                playClickSound();
                duration -= 6;
                refresh();
            }
        });
        
        // Duration display/input
        ItemStack durationItem = createItem(Material.CLOCK,
            plugin.getLanguageManager().get(player, "gui.create-auction.duration-name"),
            "§7Current: §b" + duration + " hours",
            "",
            plugin.getLanguageManager().get(player, "gui.create-auction.duration-desc1"),
            plugin.getLanguageManager().get(player, "gui.create-auction.duration-desc2"),
            "",
            plugin.getLanguageManager().get(player, "gui.create-auction.duration-click")
        );
        // The flag is raised before closing for the same reason as the bid input, and the callback
        // reopens a new instance.
        setItem(20, durationItem, e -> {
            playClickSound();
            confirmed = true;
            player.closeInventory();
            plugin.getLanguageManager().send(player, "auction.duration-prompt");
            
            plugin.getChatInputManager().waitForInput(player, input -> {
                try {
                    int hours = Integer.parseInt(input);
                    
                    // Typed input accepts 1 to 168 hours. Decimal text such as "1.5" fails
                    // `parseInt` and lands in the invalid-amount branch.
                    if (hours < 1 || hours > 168) { // Max 1 week
                        plugin.getLanguageManager().send(player, "auction.duration-out-of-range");
                        new CreateAuctionGUI(player, plugin, auctionItem, startingBid, bidIncrement, duration).open();
                        return;
                    }
                    
                    // Updates this instance's field, which is then passed to the reopened menu.
                    // The closed instance is not shown again.
                    duration = hours;
                    new CreateAuctionGUI(player, plugin, auctionItem, startingBid, bidIncrement, duration).open();
                    
                } catch (NumberFormatException ex) {
                    plugin.getLanguageManager().send(player, "general.invalid-amount");
                    new CreateAuctionGUI(player, plugin, auctionItem, startingBid, bidIncrement, duration).open();
                }
            });
        });
        
        // Increase duration
        ItemStack durationIncrease = createItem(Material.GREEN_STAINED_GLASS_PANE,
            plugin.getLanguageManager().get(player, "gui.create-auction.plus-6h"),
            "§7Current: §b" + duration + " hours");
        // Adds 6 while below 72. So 66 becomes 72, then stops, but a typed 70 becomes 76. Typed
        // values already above 72 cannot be raised with this button.
        setItem(21, durationIncrease, e -> {
            if (duration < 72) { // Button stops adding once 72 hours is reached
                playClickSound();
                duration += 6;
                refresh();
            }
        });
    }
}
