/*
 * Lets a player pick one stack from their own inventory and then list it at a fixed price, open a
 * price selector, or go on to an auction setup screen. The chosen stack is removed from the
 * player's inventory and held in itemToSell. updateDisplay rebuilds every slot and handler from
 * that field and price. Any move to another screen must set isTransitioning before the inventory
 * closes, or handleClose would also hand the stack back. The price selector does not edit this
 * instance: its callback opens a new SellItemGUI carrying a clone of the stack and the chosen
 * price.
 */
package MPP.marketPlacePlus.gui;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.lang.LanguageManager;
import MPP.marketPlacePlus.utils.AntiScamUtils;
import MPP.marketPlacePlus.utils.ItemUtils;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;

/**
 * GUI for selecting what item to sell on the auction house
 */
public class SellItemGUI extends BaseGUI {
    private final MarketPlacePlus plugin;
    /**
     * The stack held by this screen, already taken out of the player's inventory; null means
     * nothing is selected and the chest prompt is shown.
     */
    private ItemStack itemToSell;
    /**
     * Starts at 0, which the confirm button refuses, so listing only works once a price arrives
     * through the second constructor.
     */
    private double price = 0;
    /**
     * While true, handleClose keeps the held stack and the pick, item, price and auction clicks do
     * nothing; only a failed listing sets it back to false.
     */
    private boolean isTransitioning = false; // Prevent double-reopening
    
    public SellItemGUI(Player player, MarketPlacePlus plugin) {
        super(player, LanguageManager.color(MarketPlacePlus.getInstance().getLanguageManager().get(player, "gui.sell.title")), 3);
        this.plugin = plugin;
    }
    
    /**
     * Used on return from the price selector: the stack starts as held, so simply closing this
     * screen hands it back through handleClose.
     */
    public SellItemGUI(Player player, MarketPlacePlus plugin, ItemStack item, double price) {
        super(player, LanguageManager.color(MarketPlacePlus.getInstance().getLanguageManager().get(player, "gui.sell.title")), 3);
        this.plugin = plugin;
        this.itemToSell = item;
        this.price = price;
    }
    
    @Override
    public void setupGUI() {
        fillBorder(Material.ORANGE_STAINED_GLASS_PANE);
        updateDisplay();
    }
    
    @Override
    public void handleClick(InventoryClickEvent event) {
        // Allow player to place item from their inventory
        if (event.getClickedInventory() == player.getInventory() && itemToSell == null && !isTransitioning) {
            // Reached only for clicks in the player's own inventory while nothing is held; every
            // such click is cancelled, whether or not a stack gets picked.
            ItemStack clicked = event.getCurrentItem();
            if (clicked != null && clicked.getType() != Material.AIR) {
                // SECURITY: Check for suspicious items before allowing them to be sold
                if (plugin.getConfig().getBoolean("protection.prevent-renamed-scams") && 
                    AntiScamUtils.isItemSuspicious(clicked, plugin)) {
                    // Suspicious stacks are refused only when protection.prevent-renamed-scams is
                    // true, and they stay in the player's inventory.
                    playErrorSound();
                    plugin.getLanguageManager().send(player, "protection.suspicious-item");
                    event.setCancelled(true); // Block the transfer
                    return;
                }
                
                // The clone is taken before the slot is emptied, so the held copy becomes the only
                // one.
                itemToSell = clicked.clone();
                player.getInventory().setItem(event.getSlot(), null);
                updateDisplay();
                playClickSound();
            }
            // Prevent the normal inventory interaction
            event.setCancelled(true);
            return;
        }
        
        super.handleClick(event);
    }
    
    private void updateDisplay() {
        // Contents and handlers are both wiped, so a handler from an earlier state, such as the
        // confirm button, cannot fire after the stack has been taken back.
        inventory.clear();
        clickHandlers.clear();
        fillBorder(Material.ORANGE_STAINED_GLASS_PANE);
        
        if (itemToSell == null) {
            // Show instruction
            ItemStack placeItem = createItem(Material.CHEST, 
                plugin.getLanguageManager().get(player, "gui.sell.select-name"), 
                plugin.getLanguageManager().get(player, "gui.sell.select-desc1"), 
                plugin.getLanguageManager().get(player, "gui.sell.select-desc2")
            );
            setItem(13, placeItem, null);
        } else {
            // Display the item to sell
            ItemStack display = itemToSell.clone();
            // Clicking the shown copy in slot 13 returns the held stack and redraws the empty
            // prompt.
            setItem(13, display, e -> {
                // Return item to player when clicked in top inventory
                if (itemToSell != null && !isTransitioning) {
                    giveBack(itemToSell);
                    itemToSell = null;
                    updateDisplay();
                    playClickSound();
                }
            });
            
            // Show price selector
            ItemStack priceButton = createItem(Material.GOLD_INGOT, 
                plugin.getLanguageManager().get(player, "gui.sell.set-price-name"), 
                "§7Current: §6" + plugin.getEconomyManager().formatMoney(price), 
                plugin.getLanguageManager().get(player, "gui.sell.set-price-click")
            );
            // itemToSell is not cleared here; the flag set before closeInventory is what stops
            // handleClose from returning the stack, which lives on in finalItem.
            setItem(11, priceButton, e -> {
                if (itemToSell != null && !isTransitioning) {
                    playClickSound();
                    
                    // Set transitioning flag BEFORE closing
                    isTransitioning = true;
                    
                    // Capture the item as a final variable for the callback lambda
                    final ItemStack finalItem = itemToSell.clone();
                    
                    player.closeInventory();
                    
                    plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                        // The chosen price leads to a fresh SellItemGUI rather than an update of
                        // this one, whose flag stays set.
                        PriceSelectorGUI priceGUI = new PriceSelectorGUI(player, plugin, finalItem, newPrice -> {
                            // Create a new sell GUI with the item and price
                            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                                new SellItemGUI(player, plugin, finalItem, newPrice).open();
                            }, 1L);
                        });
                        priceGUI.open();
                    }, 1L);
                }
            });
            
            // Confirm button
            ItemStack confirmButton = createItem(Material.EMERALD_BLOCK, 
                plugin.getLanguageManager().get(player, "gui.sell.confirm-name"), 
                "§7Item: §f" + ItemUtils.getItemName(itemToSell), 
                "§7Amount: §f" + itemToSell.getAmount(), 
                "§7Price: §6" + plugin.getEconomyManager().formatMoney(price), 
                "§7Fee: §c" + plugin.getEconomyManager().formatMoney(price * plugin.getConfig().getDouble("auction-house.listing-fee-percentage") / 100.0),
                "", 
                plugin.getLanguageManager().get(player, "gui.sell.click-to-list")
            );
            // The fee shown above is the price times auction-house.listing-fee-percentage over
            // 100, so 1000 at 5 gives 50. A price of 0 or below is refused before the held stack
            // is checked.
            setItem(14, confirmButton, e -> {
                if (price <= 0) {
                    playErrorSound();
                    plugin.getLanguageManager().send(player, "gui.sell.valid-price");
                    return;
                }
                
                if (itemToSell != null && !isTransitioning) {
                    // Set flag BEFORE closing
                    isTransitioning = true;
                    
                    // Create the auction listing
                    boolean success = plugin.getAuctionManager().createListing(player, itemToSell.clone(), price);
                    
                    // On success the stack is cleared before closing so it cannot be returned; on
                    // failure the flag is reset so the stack can still be picked up and is
                    // returned on close.
                    if (success) {
                        playSuccessSound();
                        plugin.getLanguageManager().send(player, "ext.shop.listed-success", "amount", plugin.getEconomyManager().formatMoney(price));
                        itemToSell = null;
                        player.closeInventory();
                        
                        // Open auction house
                        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                            new AuctionHouseGUI(player, plugin).open();
                        }, 2L);
                    } else {
                        isTransitioning = false;
                        playErrorSound();
                        plugin.getLanguageManager().send(player, "auction.listing-failed");
                    }
                } else {
                    playErrorSound();
                    plugin.getLanguageManager().send(player, "gui.sell.not-found");
                }
            });
            
            // Create auction listing
            ItemStack auctionButton = createItem(Material.GOLD_BLOCK,
                plugin.getLanguageManager().get(player, "gui.sell.create-auction-name"),
                plugin.getLanguageManager().get(player, "gui.sell.create-auction-desc1"),
                plugin.getLanguageManager().get(player, "gui.sell.create-auction-desc2"),
                "",
                plugin.getLanguageManager().get(player, "gui.sell.create-auction-click")
            );
            setItem(16, auctionButton, e -> {
                if (itemToSell != null && !isTransitioning) {
                    playClickSound();
                    isTransitioning = true;
                    // The auction screen receives the held stack while itemToSell stays set; only
                    // the flag keeps handleClose from giving it back.
                    navigateTo(new CreateAuctionGUI(player, plugin, itemToSell));
                }
            });
        }
        
        // Cancel button
        ItemStack cancelButton = createItem(Material.BARRIER, plugin.getLanguageManager().get(player, "general.cancel"), plugin.getLanguageManager().get(player, "gui.confirm-purchase.cancel-desc"));
        // Works with or without a held stack: returns it, clears it, and sets the flag so
        // handleClose does not return it again.
        setItem(22, cancelButton, e -> {
            playClickSound();
            isTransitioning = true;
            
            // Return item if there is one
            if (itemToSell != null) {
                giveBack(itemToSell);
                itemToSell = null;
            }
            
            player.closeInventory();
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                new AuctionHouseGUI(player, plugin).open();
            }, 1L);
        });
    }
    
    @Override
    public void handleClose(InventoryCloseEvent event) {
        // The stack is returned only when no other screen has taken it over, and the field is
        // cleared so a later close cannot return it twice.
        super.handleClose(event);
        // Return item to player if they close without listing
        // ONLY if we're not transitioning to another GUI
        if (!isTransitioning && itemToSell != null) {
            giveBack(itemToSell);
            itemToSell = null;
        }
    }
}
