/*
 * Shows a four-row screen where a player picks how many units of one shop listing to buy, then
 * completes the sale. Opening reads the listing at the given slot once. Each render works out
 * stock, price, balance and the largest buyable amount, and builds buttons that change the shared
 * quantity field and call refresh. The confirm button runs executePurchase. It repeats the checks,
 * locks the shop, takes stock, charges the buyer, credits the seller's earnings net of tax, hands
 * over the items and records the trade.
 */
package MPP.marketPlacePlus.gui;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.lang.LanguageManager;
import MPP.marketPlacePlus.models.PlayerShop;
import MPP.marketPlacePlus.utils.AntiScamUtils;
import MPP.marketPlacePlus.utils.ItemUtils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Buy quantity GUI for purchasing multiple items
 */
public class BuyQuantityGUI extends BaseGUI {

    private final MarketPlacePlus plugin;
    private final PlayerShop shop;
    private final int slot;
    /**
     * Captured once at construction and compared by identity against the shop's current listing
     * during purchase, so a replaced listing is detected even if it looks equal.
     */
    private final PlayerShop.ShopItem shopItem;
    /**
     * Selected amount, shared by every button handler; it starts at 1 and the buttons keep it
     * within 1 to maxBuyable, except that raising or quick-selecting sets it to 0 when maxBuyable
     * is 0.
     */
    private int quantity = 1;

    public BuyQuantityGUI(Player player, MarketPlacePlus plugin, PlayerShop shop, int slot) {
        super(player, LanguageManager.color(
            MarketPlacePlus.getInstance().getLanguageManager().get(player, "gui.buy-quantity.title", "shop", shop.getShopName())), 4);
        this.plugin = plugin;
        this.shop = shop;
        this.slot = slot;
        // May be null if the slot holds no listing; setupGUI handles that case by closing the
        // screen.
        this.shopItem = shop.getItems().get(slot);
    }

    @Override
    public void setupGUI() {
        fillBorder(Material.GREEN_STAINED_GLASS_PANE);

        // A vanished listing closes the screen with a message instead of drawing controls, so no
        // handler ever sees a null shopItem.
        if (shopItem == null) {
            player.closeInventory();
            plugin.getLanguageManager().send(player, "gui.buy-quantity.no-longer-available");
            return;
        }

        updateDisplay();
    }

    private void updateDisplay() {
        if (shopItem == null) {
            player.closeInventory();
            return;
        }

        int stock = shopItem.getStock();
        double priceEach = shopItem.getPrice();
        double total = priceEach * quantity;
        double balance = plugin.getEconomyManager().getBalance(player);
        // The player can afford balance divided by price, rounded down; for example, a balance of
        // 100 at a price of 30 gives floor(3.33) = 3.
        int maxAffordable = (int) Math.floor(balance / priceEach);
        // Continuing the example, with 5 in stock the cap is min(5, 3) = 3; with no stock or no
        // money it is 0.
        int maxBuyable = Math.min(stock, maxAffordable);

        // Item display
        ItemStack displayItem = shopItem.getItem().clone();
        // The preview stack shows at most 64 items; the exact quantity is shown on the gold block
        // in slot 13.
        displayItem.setAmount(Math.min(quantity, 64));
        ItemMeta meta = displayItem.getItemMeta();
        if (meta != null) {
            // Copies the existing lore so the price, stock and affordability lines are added only
            // to this display clone, not to the listed item.
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§8§m--------------------");
            lore.add(plugin.getLanguageManager().get(player, "gui.buy-quantity.price-each", "amount", plugin.getEconomyManager().formatMoney(priceEach)));
            lore.add(plugin.getLanguageManager().get(player, "gui.buy-quantity.stock", "count", stock));
            lore.add(plugin.getLanguageManager().get(player, "gui.buy-quantity.max-affordable", "count", maxAffordable));
            meta.setLore(lore);
            displayItem.setItemMeta(meta);
        }
        setItem(4, displayItem, null);

        // Quantity display
        ItemStack quantityInfo = createItem(Material.GOLD_BLOCK,
            plugin.getLanguageManager().get(player, "gui.buy-quantity.quantity", "count", quantity),
            plugin.getLanguageManager().get(player, "gui.buy-quantity.total", "amount", plugin.getEconomyManager().formatMoney(total)),
            plugin.getLanguageManager().get(player, "gui.buy-quantity.balance", "amount", plugin.getEconomyManager().formatMoney(balance)),
            plugin.getLanguageManager().get(player, "gui.buy-quantity.after", "amount", plugin.getEconomyManager().formatMoney(balance - total)));
        setItem(13, quantityInfo, null);

        // Quantity decrease buttons
        setItem(10, createItem(Material.RED_STAINED_GLASS_PANE, "§c-1"), e -> {
            // The -1 button does nothing at 1, while -10 and -64 clamp to 1, so decreasing never
            // goes below one.
            if (quantity > 1) {
                quantity--;
                playClickSound();
                refresh();
            }
        });
        setItem(11, createItem(Material.RED_STAINED_GLASS_PANE, "§c-10"), e -> {
            quantity = Math.max(1, quantity - 10);
            playClickSound();
            refresh();
        });
        setItem(12, createItem(Material.RED_STAINED_GLASS_PANE, "§c-64"), e -> {
            quantity = Math.max(1, quantity - 64);
            playClickSound();
            refresh();
        });

        // Quantity increase buttons
        setItem(14, createItem(Material.LIME_STAINED_GLASS_PANE, "§a+1"), e -> {
            // maxBuyable is the value computed when the buttons were built, so increases are
            // capped by the stock and balance at the last render; from 1 with a cap of 3, +10
            // gives min(3, 11) = 3.
            if (quantity < maxBuyable) {
                quantity++;
                playClickSound();
                refresh();
            }
        });
        setItem(15, createItem(Material.LIME_STAINED_GLASS_PANE, "§a+10"), e -> {
            quantity = Math.min(maxBuyable, quantity + 10);
            playClickSound();
            refresh();
        });
        setItem(16, createItem(Material.LIME_STAINED_GLASS_PANE, "§a+64"), e -> {
            quantity = Math.min(maxBuyable, quantity + 64);
            playClickSound();
            refresh();
        });

        // Quick buy buttons
        setItem(19, createItem(Material.PAPER,
            plugin.getLanguageManager().get(player, "gui.buy-quantity.quick-1-name"),
            plugin.getLanguageManager().get(player, "gui.buy-quantity.quick-1-desc")), e -> {
            quantity = 1;
            playClickSound();
            refresh();
        });

        int stackSize = shopItem.getItem().getMaxStackSize();
        setItem(20, createItem(Material.PAPER,
            plugin.getLanguageManager().get(player, "gui.buy-quantity.quick-stack-name", "size", stackSize),
            plugin.getLanguageManager().get(player, "gui.buy-quantity.quick-stack-desc")), e -> {
            // One full stack of this item type, limited by the cap; an item that stacks to 16 with
            // a cap of 40 gives 16.
            quantity = Math.min(maxBuyable, stackSize);
            playClickSound();
            refresh();
        });

        setItem(21, createItem(Material.PAPER,
            plugin.getLanguageManager().get(player, "gui.buy-quantity.quick-16-name"),
            plugin.getLanguageManager().get(player, "gui.buy-quantity.quick-16-desc")), e -> {
            quantity = Math.min(maxBuyable, 16);
            playClickSound();
            refresh();
        });

        setItem(22, createItem(Material.PAPER,
            plugin.getLanguageManager().get(player, "gui.buy-quantity.quick-max-name"),
            plugin.getLanguageManager().get(player, "gui.buy-quantity.quick-max-desc", "count", maxBuyable)), e -> {
            quantity = maxBuyable;
            playClickSound();
            refresh();
        });

        // Confirm button
        boolean canBuy = quantity <= stock && quantity <= maxAffordable && quantity > 0;
        Material confirmMat = canBuy ? Material.EMERALD_BLOCK : Material.BARRIER;
        String confirmName = canBuy
            ? plugin.getLanguageManager().get(player, "gui.buy-quantity.confirm-name")
            : plugin.getLanguageManager().get(player, "gui.buy-quantity.cannot-name");

        List<String> confirmLore = new ArrayList<>();
        confirmLore.add(plugin.getLanguageManager().get(player, "gui.buy-quantity.buying", "count", quantity, "item", ItemUtils.getItemName(shopItem.getItem())));
        confirmLore.add(plugin.getLanguageManager().get(player, "gui.buy-quantity.total", "amount", plugin.getEconomyManager().formatMoney(total)));
        if (!canBuy) {
            // Stock shortage is reported ahead of funds, so only one reason line appears even when
            // both apply.
            if (quantity > stock) {
                confirmLore.add(plugin.getLanguageManager().get(player, "shop.not-enough-stock"));
            } else if (quantity > maxAffordable) {
                confirmLore.add(plugin.getLanguageManager().get(player, "general.insufficient-funds"));
            }
        } else {
            confirmLore.add("");
            confirmLore.add(plugin.getLanguageManager().get(player, "gui.buy-quantity.click-to-buy"));
        }

        setItem(30, createItem(confirmMat, confirmName, confirmLore.toArray(new String[0])), e -> {
            if (!canBuy) {
                playErrorSound();
                return;
            }
            executePurchase();
        });

        // Cancel button
        setItem(32, createItem(Material.REDSTONE_BLOCK,
            plugin.getLanguageManager().get(player, "general.cancel"),
            plugin.getLanguageManager().get(player, "gui.buy-quantity.cancel-desc")), e -> {
            playClickSound();
            navigateTo(new PlayerShopGUI(player, plugin, shop));
        });
    }

    /**
     * Repeats the permission, self-purchase, funds and inventory-space checks at click time,
     * because balance or inventory may have changed since the screen was drawn.
     */
    private void executePurchase() {
        // Permission check
        if (!player.hasPermission("marketplaceplus.shop.buy")) {
            playErrorSound();
            plugin.getLanguageManager().send(player, "shop.no-permission-buy");
            return;
        }

        // Can't buy from own shop
        if (player.getUniqueId().equals(shop.getOwnerId())) {
            playErrorSound();
            plugin.getLanguageManager().send(player, "shop.cannot-buy-own-shop");
            return;
        }

        double total = shopItem.getPrice() * quantity;
        if (!plugin.getEconomyManager().hasBalance(player, total)) {
            playErrorSound();
            plugin.getLanguageManager().send(player, "general.insufficient-funds");
            return;
        }

        ItemStack purchaseItem = shopItem.getItem().clone();
        if (!ItemUtils.hasInventorySpace(player, purchaseItem, quantity)) {
            playErrorSound();
            plugin.getLanguageManager().send(player, "shop.not-enough-inventory");
            return;
        }

        // Locks on the shop object so that other code synchronizing on the same shop cannot change
        // its listing or stock between the checks below and the stock deduction.
        synchronized (shop) {
            // The owner may have taken back or replaced this slot's listing since the screen opened.
            if (shop.getItems().get(slot) != shopItem) {
                playErrorSound();
                plugin.getLanguageManager().send(player, "gui.buy-quantity.no-longer-available");
                player.closeInventory();
                return;
            }
            // Stock is checked again under the lock; on failure the screen is redrawn with the
            // current numbers instead of closing.
            if (shopItem.getStock() < quantity) {
                playErrorSound();
                plugin.getLanguageManager().send(player, "shop.not-enough-stock");
                refresh();
                return;
            }

            // Calculate tax
            OfflinePlayer shopOwner = plugin.getServer().getOfflinePlayer(shop.getOwnerId());
            double taxRate = 0.0;
            // The tax exemption only applies while the owner is online, since the permission is
            // read from the online player.
            boolean exempt = shopOwner.isOnline() && shopOwner.getPlayer().hasPermission("marketplaceplus.admin.bypass.tax");
            if (!exempt) {
                taxRate = plugin.getConfig().getDouble("player-shops.shop-tax-percentage", 5.0) / 100.0;
            }
            // With the default 5 percent, a total of 200 gives the owner 200 × 0.95 = 190 and 10
            // counts as tax.
            double ownerAmount = total * (1.0 - taxRate);

            // Stock is taken and saved before the buyer is charged, and the withdrawal failure
            // branch below puts the same quantity back and saves again.
            shop.purchaseItem(slot, quantity);
            plugin.getShopDataManager().saveShop(shop);

            // Withdraw from buyer
            if (!plugin.getEconomyManager().withdrawPlayer(player, total)) {
                // Put the stock back
                shop.restockItem(slot, quantity);
                plugin.getShopDataManager().saveShop(shop);
                playErrorSound();
                plugin.getLanguageManager().send(player, "shop.transaction-failed");
                return;
            }

            // Hold the seller's share in the shop until collected
            shop.setTotalEarnings(shop.getTotalEarnings() + ownerAmount);
            plugin.getShopDataManager().saveShop(shop);
            // For exempt owners taxRate is 0, so total minus ownerAmount would be 0; the rate is
            // read from config again to record the tax they were spared.
            if (exempt) plugin.getCacheManager().getPlaceholderData().addPlayerTaxSaved(shop.getOwnerId(), total * plugin.getConfig().getDouble("player-shops.shop-tax-percentage", 5.0) / 100.0);
            else plugin.getCacheManager().getPlaceholderData().addTaxCollected(total - ownerAmount);

            // Give items
            int remaining = quantity;
            // Hands items over in stacks no larger than the item's max size; 100 of a 64-stack
            // item gives 64, then 36.
            while (remaining > 0) {
                ItemStack give = purchaseItem.clone();
                int giveAmount = Math.min(remaining, purchaseItem.getMaxStackSize());
                give.setAmount(giveAmount);
                AntiScamUtils.clearItemUUID(give, plugin);
                player.getInventory().addItem(give);
                remaining -= giveAmount;
            }
            if (shop.getChestLocation() != null) {
                // Only shops linked to a chest have the sold items taken out of it as well.
                PlayerShopGUI.removeItemsFromChest(plugin, shop, shopItem.getItem(), quantity);
            }

            // Record
            plugin.getPriceManager().recordPrice(purchaseItem, total, quantity);
            // recordPrice above still gets the clone at the listing's own amount; the amount is
            // set to the bought quantity only afterwards, for the history entry, webhook and
            // messages.
            purchaseItem.setAmount(quantity);
            plugin.getTradeHistoryManager().recordShopPurchase(shop, player, purchaseItem, total);

            if (plugin.getDiscordWebhookManager() != null) {
                plugin.getDiscordWebhookManager().sendShopSaleNotification(shop, player, purchaseItem, total, quantity);
            }

            playSuccessSound();
            plugin.getLanguageManager().send(player, "shop.purchased",
                "amount", quantity, "item", ItemUtils.getItemName(purchaseItem), "price", plugin.getEconomyManager().formatMoney(total));

            // Notify shop owner
            OfflinePlayer owner = plugin.getServer().getOfflinePlayer(shop.getOwnerId());
            if (owner.isOnline()) {
                plugin.getLanguageManager().send(owner.getPlayer(), "ext.shop.purchased-msg",
                    "buyer", player.getName(), "count", quantity, "item", ItemUtils.getItemName(purchaseItem), "amount", plugin.getEconomyManager().formatMoney(ownerAmount));
                plugin.getNotificationManager().notifyShopSale(owner.getPlayer(), player.getName(), ItemUtils.getItemName(purchaseItem), quantity, ownerAmount);
            }

            player.closeInventory();
        }
    }
}
