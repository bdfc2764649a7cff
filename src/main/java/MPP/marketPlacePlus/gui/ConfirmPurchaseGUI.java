/*
 * Shows a confirmation screen before buying a fixed-price listing, with the item annotated with
 * seller, price, last known price and any warnings, confirm at slot 11 and cancel at slot 15.
 * Drawing uses the listing object passed in at construction. Clicking confirm re-checks
 * permission, balance and the listing's current state from the auction manager before calling
 * purchaseListing. A successful purchase closes the inventory; a failed one, or cancel, returns to
 * AuctionHouseGUI.
 */
package MPP.marketPlacePlus.gui;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.lang.LanguageManager;
import MPP.marketPlacePlus.models.MarketItem;
import MPP.marketPlacePlus.utils.AntiScamUtils;
import MPP.marketPlacePlus.utils.ItemUtils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ConfirmPurchaseGUI extends BaseGUI {
    
    private final MarketPlacePlus plugin;
    private final MarketItem item;
    
    public ConfirmPurchaseGUI(Player player, MarketPlacePlus plugin, MarketItem item) {
        super(player, LanguageManager.color(MarketPlacePlus.getInstance().getLanguageManager().get(player, "gui.confirm-purchase.title")), 3);
        this.plugin = plugin;
        this.item = item;
    }
    
    @Override
    public void setupGUI() {
        fillBorder(Material.YELLOW_STAINED_GLASS_PANE);
        
        // A missing, empty or already sold listing shows only a barrier and a back arrow at slot
        // 22, with no confirm button.
        if (item == null || item.getItemStack() == null || item.isSold()) {
            ItemStack error = createItem(Material.BARRIER, 
                plugin.getLanguageManager().get(player, "gui.confirm-purchase.unavailable-name"),
                plugin.getLanguageManager().get(player, "gui.confirm-purchase.unavailable-desc1"),
                plugin.getLanguageManager().get(player, "gui.confirm-purchase.unavailable-desc2")
            );
            setItem(13, error, null);
            
            ItemStack back = createItem(Material.ARROW, plugin.getLanguageManager().get(player, "general.back"));
            setItem(22, back, e -> {
                playClickSound();
                navigateTo(new AuctionHouseGUI(player, plugin));
            });
            return;
        }
        
        ItemStack displayItem = item.getItemStack().clone();
        ItemMeta meta = displayItem.getItemMeta();
        // Without item meta no lore can be added, so the bare item is shown and no buttons are
        // drawn.
        if (meta == null) {
            setItem(13, displayItem, null);
            return;
        }
        
        // The lore is copied so new lines do not change the meta's own list before setLore.
        List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        lore.add("");
        lore.add("§7─────────────────");
        lore.add("§eSeller: §7" + item.getSellerName());
        lore.add("§ePrice: §6" + plugin.getEconomyManager().formatMoney(item.getPrice()));
        
        // Add price warning if price is unusual (very low or very high compared to last known price)
        double lastPrice = plugin.getPriceManager().getLastPrice(ItemUtils.getItemKey(displayItem));
        if (lastPrice > 0) {
            lore.add("§eLast Price: §7" + plugin.getEconomyManager().formatMoney(lastPrice));
            // The listing price is divided by the stack size to compare per-unit prices;
            // Math.max(1, ...) avoids dividing by an amount of zero.
            double priceDiff = item.getPrice() / Math.max(1, item.getItemStack().getAmount()) - lastPrice;
            // Example: last price 10 and 4 items for 100 gives a unit price of 25, a difference of
            // 15 > 5, so a warning is added. 4 items for 44 gives 11, a difference of 1, so no
            // warning.
            if (Math.abs(priceDiff) > lastPrice * 0.5) { // 50% difference
                lore.add(plugin.getLanguageManager().get(player, "protection.price-warning"));
            }
        }

        // The suspicious-item check runs only when protection.verify-enchantments is enabled in
        // the config.
        if (plugin.getConfig().getBoolean("protection.verify-enchantments") && AntiScamUtils.isItemSuspicious(displayItem, plugin)) {
            lore.add("");
            lore.add(plugin.getLanguageManager().get(player, "protection.warning-suspicious"));
        }
        
        meta.setLore(lore);
        displayItem.setItemMeta(meta);
        setItem(13, displayItem, null);
        
        double balance = plugin.getEconomyManager().getBalance(player);
        // canAfford is taken once while drawing and only chooses the button's look; the click
        // handler checks the balance again.
        boolean canAfford = balance >= item.getPrice();
        
        ItemStack confirmButton = createItem(canAfford ? Material.EMERALD_BLOCK : Material.REDSTONE_BLOCK,
            canAfford ? plugin.getLanguageManager().get(player, "gui.confirm-purchase.confirm-name") : plugin.getLanguageManager().get(player, "gui.confirm-purchase.insufficient-name"),
            "§7Price: §6" + plugin.getEconomyManager().formatMoney(item.getPrice()),
            "§7Your balance: §" + (canAfford ? "a" : "c") + plugin.getEconomyManager().formatMoney(balance),
            "",
            canAfford ? plugin.getLanguageManager().get(player, "gui.confirm-purchase.click-to-purchase") : plugin.getLanguageManager().get(player, "gui.confirm-purchase.cannot-afford")
        );
        setItem(11, confirmButton, e -> {
            if (!player.hasPermission("marketplaceplus.auction.buy")) {
                playErrorSound();
                plugin.getLanguageManager().send(player, "auction.no-permission-buy");
                return;
            }
            
            if (!plugin.getEconomyManager().hasBalance(player, item.getPrice())) {
                playErrorSound();
                plugin.getLanguageManager().send(player, "general.insufficient-funds");
                return;
            }
            
            // The listing is fetched again by id because the item held here may have been sold or
            // removed since the screen opened.
            MarketItem current = plugin.getAuctionManager().getListing(item.getId());
            if (current == null || current.isSold()) {
                playErrorSound();
                plugin.getLanguageManager().send(player, "auction.no-longer-available");
                navigateTo(new AuctionHouseGUI(player, plugin));
                return;
            }
            
            if (plugin.getAuctionManager().purchaseListing(player, item.getId())) {
                playSuccessSound();
                plugin.getLanguageManager().send(player, "ext.buy.success-purchased", "item", ItemUtils.getItemName(item.getItemStack()), "amount", plugin.getEconomyManager().formatMoney(item.getPrice()));
                // On success the inventory is closed instead of returning to the auction house.
                safeClose();
            } else {
                playErrorSound();
                plugin.getLanguageManager().send(player, "auction.purchase-failed");
                navigateTo(new AuctionHouseGUI(player, plugin));
            }
        });
        
        ItemStack cancelButton = createItem(Material.REDSTONE_BLOCK, 
            plugin.getLanguageManager().get(player, "general.cancel"),
            plugin.getLanguageManager().get(player, "gui.confirm-purchase.cancel-desc"));
        setItem(15, cancelButton, e -> {
            playClickSound();
            navigateTo(new AuctionHouseGUI(player, plugin));
        });
    }
}
