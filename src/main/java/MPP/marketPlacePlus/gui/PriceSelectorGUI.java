/*
 * Lets a player build a price by clicking fixed add and subtract buttons, then hands that price to
 * a callback. currentPrice starts at 0 and only the button lambdas change it. After each change
 * they call updatePriceDisplay, which rewrites only the two slots that show the price. Confirm
 * requires a price above 0 and within the auction-house min/max config; it then sets isConfirmed,
 * closes the menu and calls onComplete. handleClose gives the item back unless isConfirmed was set
 * first.
 */
package MPP.marketPlacePlus.gui;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.lang.LanguageManager;

import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;

/**
 * GUI for selecting prices by clicking increment buttons
 */
public class PriceSelectorGUI extends BaseGUI {
    private final MarketPlacePlus plugin;
    private final ItemStack item;
    private final Consumer<Double> onComplete;
    /**
     * Never goes below 0, because subtraction clamps and reset sets it back to 0.
     */
    private double currentPrice = 0;
    
    public PriceSelectorGUI(Player player, MarketPlacePlus plugin, ItemStack item, Consumer<Double> onComplete) {
        super(player, LanguageManager.color(MarketPlacePlus.getInstance().getLanguageManager().get(player, "gui.price-selector.title")), 3);
        this.plugin = plugin;
        this.item = item;
        this.onComplete = onComplete;
    }
    
    @Override
    public void setupGUI() {
        // Fill borders
        fillBorder(Material.YELLOW_STAINED_GLASS_PANE);
        
        // Place price display, item and buttons
        updateDisplay();
    }
    
    /**
     * Update all GUI elements with current price
     */
    private void updateDisplay() {
        // Price display (center top)
        ItemStack priceDisplay = createItem(Material.GOLD_BLOCK, plugin.getLanguageManager().get(player, "gui.price-selector.current-name"),
            "§e" + plugin.getEconomyManager().formatMoney(currentPrice)
        );
        setItem(4, priceDisplay, null);
        
        // Item being sold (center)
        if (item != null) {
            // A clone is shown so the displayed copy is a separate stack from the item given back
            // on close.
            setItem(13, item.clone(), null);
        }
        
        // Increment buttons (top row - additions)
        double[] increments = {1, 10, 100, 1000, 10000};
        // These materials line up by index with increments, so the diamond marks +10000.
        Material[] materials = {
            Material.IRON_NUGGET,
            Material.IRON_INGOT,
            Material.GOLD_NUGGET,
            Material.GOLD_INGOT,
            Material.DIAMOND
        };
        
        // Slot 13 shows the item, so the fifth button goes to 15.
        int[] addSlots = {9, 10, 11, 12, 15};
        for (int i = 0; i < increments.length; i++) {
            final double amount = increments[i];
            // The title concatenates the raw double, so the buttons read "+1.0" through
            // "+10000.0".
            ItemStack addButton = createItem(materials[i], "§a+" + amount, "§7Add §6" + plugin.getEconomyManager().formatMoney(amount));
            setItem(addSlots[i], addButton, e -> {
                playClickSound();
                currentPrice += amount;
                updatePriceDisplay();
            });
        }
        
        // Decrement buttons (middle row - subtractions)
        for (int i = 0; i < increments.length; i++) {
            final double amount = increments[i];
            ItemStack subtractButton = createItem(Material.REDSTONE, "§c-" + amount, "§7Subtract §6" + plugin.getEconomyManager().formatMoney(amount));
            // Subtract buttons take slots 18 to 22, in the same order as the increments.
            setItem(18 + i, subtractButton, e -> {
                playClickSound();
                // Clamped at 0; for example, 50 minus 100 gives 0 rather than -50.
                currentPrice = Math.max(0, currentPrice - amount);
                updatePriceDisplay();
            });
        }
        
        // Reset button (bottom area)
        ItemStack resetButton = createItem(Material.BARRIER, plugin.getLanguageManager().get(player, "gui.price-selector.reset-name"),
            plugin.getLanguageManager().get(player, "gui.price-selector.reset-desc"));
        setItem(14, resetButton, e -> {
            playClickSound();
            currentPrice = 0;
            updatePriceDisplay();
        });
        
        // Confirm button (bottom area)
        ItemStack confirmButton = createItem(Material.EMERALD_BLOCK, plugin.getLanguageManager().get(player, "gui.price-selector.confirm-name"),
            "§7Set price to §6" + plugin.getEconomyManager().formatMoney(currentPrice)
        );
        setItem(23, confirmButton, e -> {
            // This also catches a confirm while the price is still at its starting 0.
            if (currentPrice <= 0) {
                playErrorSound();
                plugin.getLanguageManager().send(player, "auction.price-greater-zero");
                return;
            }
            
            // Check limits
            double minPrice = plugin.getConfig().getDouble("auction-house.min-price");
            double maxPrice = plugin.getConfig().getDouble("auction-house.max-price");
            if (currentPrice < minPrice || currentPrice > maxPrice) {
                playErrorSound();
                plugin.getLanguageManager().send(player, "ext.shop.price-between", "min", 
                    plugin.getEconomyManager().formatMoney(minPrice), "max", plugin.getEconomyManager().formatMoney(maxPrice));
                return;
            }
            
            playSuccessSound();
            // Set before the menu closes so that handleClose, if it runs on this close, sees the
            // confirmation and does not give the item back.
            isConfirmed = true;
            player.closeInventory();
            onComplete.accept(currentPrice);
        });
    }
    
    /**
     * Starts false, so any close that happens before a successful confirm returns the item.
     */
    private boolean isConfirmed = false;
    
    @Override
    public void handleClose(InventoryCloseEvent event) {
        // The base close handling runs first, then the item is returned.
        super.handleClose(event);
        // Closing by any other path puts the item back into the player's inventory; what doesn't
        // fit goes to the collection box.
        if (!isConfirmed && item != null) {
            // Return item if closed without confirming
            giveBack(item);
        }
    }
    
    /**
     * Update price display in GUI
     */
    private void updatePriceDisplay() {
        ItemStack priceDisplay = createItem(Material.GOLD_BLOCK, plugin.getLanguageManager().get(player, "gui.price-selector.current-name"),
            "§e" + plugin.getEconomyManager().formatMoney(currentPrice)
        );
        // Only the items in slots 4 and 23 are swapped. The confirm action set in updateDisplay
        // reads currentPrice when it is clicked, so it always checks the latest value.
        inventory.setItem(4, priceDisplay);
        
        ItemStack confirmButton = createItem(Material.EMERALD_BLOCK, plugin.getLanguageManager().get(player, "gui.price-selector.confirm-name"),
            "§7Set price to §6" + plugin.getEconomyManager().formatMoney(currentPrice)
        );
        inventory.setItem(23, confirmButton);
    }
}
