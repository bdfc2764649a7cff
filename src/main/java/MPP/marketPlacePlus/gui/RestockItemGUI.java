/*
 * Lets a shop owner add stock to one shop item by clicking matching items in their own inventory.
 * setupGUI shows the item stored under slot with its current stock, and closes the menu if there
 * is none. handleClick takes over clicks in the player's inventory. For an item that
 * AntiScamUtils.isSimilarIgnoreUUID matches, it removes one item, or the whole clicked stack on
 * shift-click. It passes them to PlayerShopGUI.addItemsToChest, restocks by the count that call
 * returns, saves the shop and refreshes the menu. Clicks anywhere else go to BaseGUI.
 */
package MPP.marketPlacePlus.gui;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.lang.LanguageManager;
import MPP.marketPlacePlus.models.PlayerShop;
import MPP.marketPlacePlus.utils.AntiScamUtils;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * GUI for restocking an existing shop item
 */
public class RestockItemGUI extends BaseGUI {
    private final MarketPlacePlus plugin;
    private final PlayerShop shop;
    /**
     * The key used to look the item up in shop.getItems() on every setup and every click.
     */
    private final int slot;

    public RestockItemGUI(Player player, MarketPlacePlus plugin, PlayerShop shop, int slot) {
        super(player, LanguageManager.color(MarketPlacePlus.getInstance().getLanguageManager().get(player, "gui.restock.title")), 3);
        this.plugin = plugin;
        this.shop = shop;
        this.slot = slot;
    }

    @Override
    public void setupGUI() {
        fillBorder(Material.LIGHT_BLUE_STAINED_GLASS_PANE);

        // A null result closes the menu before any buttons are placed.
        PlayerShop.ShopItem shopItem = shop.getItems().get(slot);
        if (shopItem == null) {
            player.closeInventory();
            return;
        }

        // Display the item being restocked
        setItem(13, shopItem.getItem(), null);

        // Info panel
        ItemStack info = createItem(Material.PAPER, "§6Current Stock: §e" + shopItem.getStock(),
            plugin.getLanguageManager().get(player, "gui.restock.instructions1"),
            plugin.getLanguageManager().get(player, "gui.restock.instructions2")
        );
        setItem(4, info, null);

        // Back button
        ItemStack backButton = createItem(Material.ARROW, plugin.getLanguageManager().get(player, "gui.restock.back-name"));
        setItem(22, backButton, e -> {
            playClickSound();
            navigateTo(new PlayerShopGUI(player, plugin, shop));
        });
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        // Compared by reference, so only clicks in the clicker's own inventory count as restock
        // attempts.
        if (event.getClickedInventory() == player.getInventory()) {
            // Restock from inventory
            ItemStack clicked = event.getCurrentItem();
            if (clicked != null && clicked.getType() != Material.AIR) {
                PlayerShop.ShopItem shopItem = shop.getItems().get(slot);
                
                // Check if item matches
                if (shopItem != null && AntiScamUtils.isSimilarIgnoreUUID(clicked, shopItem.getItem(), plugin)) {
                    // A plain click moves one item and a shift-click moves the whole clicked
                    // stack, for example 64.
                    int amount = event.isShiftClick() ? clicked.getAmount() : 1;
                    
                    // Remove from player inventory
                    ItemStack toRemove = clicked.clone();
                    toRemove.setAmount(amount);
                    player.getInventory().removeItem(toRemove);
                    // amount is replaced by the count returned here, and that count is what gets
                    // restocked and reported to the player.
                    amount = PlayerShopGUI.addItemsToChest(plugin, shop, player, shopItem.getItem(), amount);
                    
                    // Add to shop
                    shop.restockItem(slot, amount);
                    plugin.getShopManager().saveShop(shop);
                    
                    playSuccessSound();
                    plugin.getLanguageManager().send(player, "ext.shop.item-stock-added", "count", amount);
                    
                    // Refresh GUI
                    refresh();
                } else {
                    playErrorSound();
                    plugin.getLanguageManager().send(player, "shop.not-shop-item");
                }
            }
            // Every click in the player's inventory is cancelled, whether it matched or not, so
            // the click never moves items itself.
            event.setCancelled(true);
        } else {
            // Clicks in the menu itself, such as the back button, use the base handling.
            super.handleClick(event);
        }
    }
}
