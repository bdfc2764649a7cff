/*
 * Lets a player build a price with fixed add and subtract buttons and confirm it in one of three
 * modes: pass it to a callback, change the price of an existing shop slot, or add a new stack to a
 * shop at a slot. The mode follows from which of onComplete, shop and item the constructor set.
 * The price is baked as text into the display and the confirm lore, so each change goes through
 * refresh, and confirm checks configured limits before acting. isConfirmed keeps handleClose from
 * returning a stack that was already returned or placed in the shop.
 */
package MPP.marketPlacePlus.gui;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.lang.LanguageManager;
import MPP.marketPlacePlus.models.PlayerShop;

import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;

public class SetPriceGUI extends BaseGUI {
    private final MarketPlacePlus plugin;
    private double currentPrice = 0;
    private final Consumer<Double> onComplete;
    private final PlayerShop shop;
    private final int slot;
    private final ItemStack item;
    /**
     * Set by the cancel and confirm paths; while false, closing the screen gives a held stack
     * back.
     */
    private boolean isConfirmed = false; // Track if price was confirmed
    
    public SetPriceGUI(Player player, MarketPlacePlus plugin, Consumer<Double> onComplete) {
        super(player, LanguageManager.color(MarketPlacePlus.getInstance().getLanguageManager().get(player, "gui.price-selector.title")), 3);
        this.plugin = plugin;
        this.onComplete = onComplete;
        this.shop = null;
        this.slot = -1;
        this.item = null;
    }
    
    /**
     * Edit mode: the price starts at the slot's current price, or at 0 when the slot holds
     * nothing.
     */
    public SetPriceGUI(Player player, MarketPlacePlus plugin, PlayerShop shop, int slot) {
        super(player, LanguageManager.color(MarketPlacePlus.getInstance().getLanguageManager().get(player, "gui.price-selector.title")), 3);
        this.plugin = plugin;
        this.shop = shop;
        this.slot = slot;
        this.item = null;
        this.onComplete = null;
        
        PlayerShop.ShopItem shopItem = shop.getItems().get(slot);
        if (shopItem != null) {
            currentPrice = shopItem.getPrice();
        }
    }
    
    /**
     * Add mode: the stack is placed in the shop on confirm and given back on cancel or on an
     * unconfirmed close; the price starts at 0.
     */
    public SetPriceGUI(Player player, MarketPlacePlus plugin, PlayerShop shop, int slot, ItemStack item) {
        super(player, LanguageManager.color(MarketPlacePlus.getInstance().getLanguageManager().get(player, "gui.price-selector.title")), 3);
        this.plugin = plugin;
        this.shop = shop;
        this.slot = slot;
        this.item = item;
        this.onComplete = null;
    }
    
    @Override
    public void setupGUI() {
        fillBorder(Material.YELLOW_STAINED_GLASS_PANE);
        updateDisplay();
        
        // Number buttons
        createNumberButtons();
        
        // Cancel button
        ItemStack cancelButton = createItem(Material.BARRIER, 
            plugin.getLanguageManager().get(player, "general.cancel"), 
            "§7Go back without setting price"
        );
        setItem(18, cancelButton, e -> {
            playClickSound();
            if (item != null) {
                giveBack(item);
            }
            // Set after the stack is returned so the close below does not return it a second time.
            isConfirmed = true; // Prevent double-return
            // Cancelling in callback mode never calls onComplete; it opens an empty SellItemGUI
            // instead.
            if (onComplete != null) {
                player.closeInventory();
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    new SellItemGUI(player, plugin).open();
                }, 1L);
            } else if (shop != null) {
                player.closeInventory();
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    new PlayerShopGUI(player, plugin, shop).open();
                }, 1L);
            }
        });
    }
    
    @Override
    public void handleClose(InventoryCloseEvent event) {
        super.handleClose(event);
        // Return item if closing without confirming
        if (!isConfirmed && item != null) {
            giveBack(item);
        }
    }
    
    private void createNumberButtons() {
        // Increase buttons (middle row)
        double[] increments = {1, 10, 100, 1000, 10000};
        // Slot 13 is left free for the stack being priced; each subtract button sits one row
        // lower, at 19, 20, 21, 23 and 24.
        int[] slots = {10, 11, 12, 14, 15};
        
        for (int i = 0; i < increments.length; i++) {
            final double increment = increments[i];
            // The label joins a double, so it reads +1.0, +10.0 and so on.
            ItemStack addButton = createItem(Material.LIME_DYE, 
                "§a+" + increment, 
                "§7Add §6" + plugin.getEconomyManager().formatMoney(increment)
            );
            setItem(slots[i], addButton, e -> {
                playClickSound();
                // The display and the confirm lore hold the old price as fixed text, so every
                // change is followed by refresh().
                currentPrice += increment;
                refresh();
            });
            
            // Decrease buttons (bottom row)
            ItemStack subtractButton = createItem(Material.RED_DYE, 
                "§c-" + increment, 
                "§7Subtract §6" + plugin.getEconomyManager().formatMoney(increment)
            );
            setItem(slots[i] + 9, subtractButton, e -> {
                playClickSound();
                // Clamped at zero: 5 minus 10 gives 0, not -5.
                currentPrice = Math.max(0, currentPrice - increment);
                refresh();
            });
        }
        
        // Reset button
        ItemStack resetButton = createItem(Material.BARRIER, 
            plugin.getLanguageManager().get(player, "gui.price-selector.reset-name"), 
            plugin.getLanguageManager().get(player, "gui.price-selector.reset-desc")
        );
        setItem(16, resetButton, e -> {
            playClickSound();
            // Back to 0, which confirm refuses until the price is raised again.
            currentPrice = 0;
            refresh();
        });
    }
    
    private void updateDisplay() {
        ItemStack display = createItem(Material.GOLD_BLOCK, 
            plugin.getLanguageManager().get(player, "gui.price-selector.current-name"), 
            "§e" + plugin.getEconomyManager().formatMoney(currentPrice)
        );
        // Slot 4 only shows the current price and has no click handler.
        setItem(4, display, null);
        
        // Show item being priced
        if (item != null) {
            ItemStack itemDisplay = item.clone();
            setItem(13, itemDisplay, null);
        } else if (shop != null && slot >= 0) {
            PlayerShop.ShopItem shopItem = shop.getItems().get(slot);
            if (shopItem != null) {
                ItemStack itemDisplay = shopItem.getItem().clone();
                setItem(13, itemDisplay, null);
            }
        }
        
        // Confirm button
        ItemStack confirmButton = createItem(Material.EMERALD_BLOCK, 
            plugin.getLanguageManager().get(player, "gui.price-selector.confirm-name"), 
            "§7Set price to §6" + plugin.getEconomyManager().formatMoney(currentPrice)
        );
        setItem(22, confirmButton, e -> {
            // Zero is refused first with its own message. The price must then fall within
            // player-shops limits when a shop is set, otherwise auction-house limits, defaulting
            // to 1 and 1000000, so 2000000 is refused under the defaults.
            if (currentPrice <= 0) {
                playErrorSound();
                plugin.getLanguageManager().send(player, "auction.price-greater-zero");
                return;
            }
            
            double minPrice = shop != null ? 
                plugin.getConfig().getDouble("player-shops.min-price", 1) :
                plugin.getConfig().getDouble("auction-house.min-price", 1);
            double maxPrice = shop != null ? 
                plugin.getConfig().getDouble("player-shops.max-price", 1000000) :
                plugin.getConfig().getDouble("auction-house.max-price", 1000000);
            
            if (currentPrice < minPrice || currentPrice > maxPrice) {
                playErrorSound();
                plugin.getLanguageManager().send(player, "ext.shop.price-between", "min", plugin.getEconomyManager().formatMoney(minPrice), "max", plugin.getEconomyManager().formatMoney(maxPrice));
                return;
            }
            
            playSuccessSound();
            
            // Callback mode: the flag is set and the price handed over before the inventory
            // closes.
            if (onComplete != null) {
                isConfirmed = true; // Mark as confirmed to prevent double-return
                onComplete.accept(currentPrice);
                player.closeInventory();
            } else if (shop != null) {
                // In add mode, the value that PlayerShopGUI.addItemsToChest returns for the
                // stack's full amount is passed to addItem along with the slot, stack and price.
                if (item != null) {
                    // Adding new item from inventory
                    shop.addItem(slot, item, currentPrice, PlayerShopGUI.addItemsToChest(plugin, shop, player, item, item.getAmount()));
                } else {
                    // Setting price for existing item
                    PlayerShop.ShopItem shopItem = shop.getItems().get(slot);
                    if (shopItem != null) {
                        shopItem.setPrice(currentPrice);
                    }
                }
                // The shop is saved in both shop cases, even when an edited slot turned out empty,
                // before the shop screen is opened.
                plugin.getShopManager().saveShop(shop);
                isConfirmed = true; // Mark as confirmed to prevent double-return
                navigateTo(new PlayerShopGUI(player, plugin, shop));
            }
        });
    }
}
