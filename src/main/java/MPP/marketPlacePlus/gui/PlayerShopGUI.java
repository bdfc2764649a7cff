/*
 * Builds and runs the six-row chest screen for one player shop, with one view for its owner and
 * another for visitors. setupGUI draws a border, a header at slot 4, shop slots 0–26 at screen
 * slots 18–44, and a bottom row of buttons, and each drawn item gets its click handler through
 * setItem. Owner clicks list, price, restock or remove items, and the two static chest helpers
 * move the matching stock in and out of a linked chest. Visitor clicks lead to handlePurchase,
 * which re-checks the listing while holding a lock on the shop, charges the buyer and records the
 * sale. Each change is saved on an async task, and refresh() redraws the screen.
 */
package MPP.marketPlacePlus.gui;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.lang.LanguageManager;
import MPP.marketPlacePlus.models.PlayerShop;
import MPP.marketPlacePlus.utils.AntiScamUtils;
import MPP.marketPlacePlus.utils.ItemUtils;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * One screen instance serves one viewer and one shop; the owner or visitor view is fixed when the
 * screen is built.
 */
public class PlayerShopGUI extends BaseGUI {
    
    private final MarketPlacePlus plugin;
    private final PlayerShop shop;
    /**
     * Computed once in the constructor by comparing the viewer's UUID with the shop owner's UUID.
     * Every owner-only branch and the border colour read it, so an ownership change is only seen
     * by a new screen.
     */
    private final boolean isOwner;
    /**
     * Month/day/year with a 24-hour clock, used for the creation date in the header lore.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm");
    
    public PlayerShopGUI(Player player, MarketPlacePlus plugin, PlayerShop shop) {
        // The title is resolved before any field is set, so it reads the language manager through
        // the static instance rather than the plugin argument. The shop's open or closed status is
        // baked into the title, so a status change only shows when a new screen is opened. 6 is
        // the row count, giving slots 0–53.
        super(player, LanguageManager.color(MarketPlacePlus.getInstance().getLanguageManager().get(player, "gui.player-shop.title", "shop", shop.getShopName(), "status", shop.isActive() ? MarketPlacePlus.getInstance().getLanguageManager().get(player, "gui.player-shop.status-open") : MarketPlacePlus.getInstance().getLanguageManager().get(player, "gui.player-shop.status-closed"))), 6);
        this.plugin = plugin;
        this.shop = shop;
        this.isOwner = player.getUniqueId().equals(shop.getOwnerId());
    }
    
    @Override
    public void setupGUI() {
        // Owners see cyan panes and visitors light blue ones, so the two views can be told apart.
        Material borderMaterial = isOwner ? Material.CYAN_STAINED_GLASS_PANE : Material.LIGHT_BLUE_STAINED_GLASS_PANE;
        // The border is drawn first, so the header, listings and buttons placed after it are not
        // covered by it.
        fillBorder(borderMaterial);
        addHeader();
        displayShopItems();
        addBottomControls();
    }
    
    @Override
    public void handleClick(org.bukkit.event.inventory.InventoryClickEvent event) {
        // The owner clicking a stack in their own inventory is read as a request to list it. Any
        // other click, including every visitor click, goes on to the base handler below.
        if (isOwner && event.getClickedInventory() == player.getInventory()) {
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || clicked.getType() == Material.AIR) return;
            
            // The click is cancelled before the permission check, so a refused owner still cannot
            // move the item through this screen.
            event.setCancelled(true);
            
            if (!player.hasPermission("marketplaceplus.shop.manage")) {
                playErrorSound();
                plugin.getLanguageManager().send(player, "ext.shop.no-permission-manage");
                return;
            }
            
            // The item is moved only when a free shop slot exists. Otherwise it stays in the
            // owner's inventory and an error is shown.
            int emptySlot = findEmptyShopSlot();
            if (emptySlot != -1) {
                playClickSound();
                // The clone is taken before the inventory slot is emptied, so SetPriceGUI still
                // gets the full stack after the owner's copy is gone.
                ItemStack itemToAdd = clicked.clone();
                player.getInventory().setItem(event.getSlot(), null);
                navigateTo(new SetPriceGUI(player, plugin, shop, emptySlot, itemToAdd));
            } else {
                playErrorSound();
                plugin.getLanguageManager().send(player, "ext.shop.shop-full-remove");
            }
            return;
        }
        super.handleClick(event);
    }
    
    /**
     * Returns the lowest shop slot from 0 to 26 with no listing, or -1 when all 27 are taken. For
     * example, with slots 0–4 filled it returns 5.
     */
    private int findEmptyShopSlot() {
        for (int i = 0; i < 27; i++) {
            if (shop.getItems().get(i) == null) {
                return i;
            }
        }
        return -1;
    }
    
    private void addHeader() {
        ItemStack ownerHead = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) ownerHead.getItemMeta();
        if (meta != null) {
            OfflinePlayer owner = plugin.getServer().getOfflinePlayer(shop.getOwnerName());
            meta.setOwningPlayer(owner);
            meta.setDisplayName(plugin.getLanguageManager().get(player, "gui.player-shop.owners-shop", "owner", shop.getOwnerName()));
            
            List<String> lore = new ArrayList<>();
            // The description block, and the blank line after it, appear only when a description
            // is set.
            if (!shop.getDescription().isEmpty()) {
                lore.add("§7Description:");
                // Wrap the description into 30-character lines
                String[] descLines = shop.getDescription().split("(?<=\\G.{30})");
                for (String line : descLines) {
                    lore.add("§f" + line.trim());
                }
                lore.add("");
            }
            
            lore.add(shop.isActive() ? plugin.getLanguageManager().get(player, "gui.player-shop.status-line-open") : plugin.getLanguageManager().get(player, "gui.player-shop.status-line-closed"));
            lore.add(plugin.getLanguageManager().get(player, "gui.my-shops.created", "date", shop.getCreatedTime().format(DATE_FORMAT)));
            // This counts the entries in the item map, which may include listings that are not for
            // sale.
            lore.add(plugin.getLanguageManager().get(player, "gui.player-shop.items-listed", "count", shop.getItems().size()));
            lore.add(plugin.getLanguageManager().get(player, "gui.player-shop.sales", "amount", plugin.getEconomyManager().formatMoney(shop.getTotalEarnings())));
            lore.add(plugin.getLanguageManager().get(player, "gui.player-shop.visits", "count", shop.getVisitCount()));
            
            meta.setLore(lore);
            ownerHead.setItemMeta(meta);
        }
        
        setItem(4, ownerHead, null);
        
        // The how-to-buy book is shown only to visitors of an open shop. Owners never see it, and
        // visitors see nothing in slot 8 when the shop is closed.
        if (!isOwner && shop.isActive()) {
            ItemStack instructions = createItem(Material.BOOK, plugin.getLanguageManager().get(player, "gui.player-shop.how-to-buy"), plugin.getLanguageManager().get(player, "gui.player-shop.how-line1"), plugin.getLanguageManager().get(player, "gui.player-shop.how-line2"), plugin.getLanguageManager().get(player, "gui.player-shop.how-line3"));
            setItem(8, instructions, null);
        }
    }
    
    private void displayShopItems() {
        // Shop slot n is drawn at screen slot n + 18, so shop slot 0 lands at 18 and slot 26 at
        // 44. That fills the three middle rows below the header.
        for (int slot = 0; slot < 27; slot++) {
            int guiSlot = slot + 18;
            PlayerShop.ShopItem shopItem = shop.getItems().get(slot);
            
            if (shopItem != null) {
                ItemStack displayItem = createShopItemDisplay(shopItem);
                // The loop counter changes on every pass, so each handler keeps its own final copy
                // of the slot.
                int finalSlot = slot;
                setItem(guiSlot, displayItem, e -> handleItemClick(finalSlot, shopItem, e.getClick()));
            } else if (isOwner) {
                ItemStack emptySlot = createEmptySlotItem(slot);
                int finalSlot = slot;
                setItem(guiSlot, emptySlot, e -> handleEmptySlotClick(finalSlot, e));
            }
        }
    }
    
    private ItemStack createShopItemDisplay(PlayerShop.ShopItem shopItem) {
        // The lore is built on a clone, so the price lines are never written into the stored
        // listing item.
        ItemStack displayItem = shopItem.getItem().clone();
        ItemMeta meta = displayItem.getItemMeta();
        
        if (meta != null) {
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§8§m--------------------");
            lore.add("§6Price: §e" + plugin.getEconomyManager().formatMoney(shopItem.getPrice()));
            lore.add("§6Stock: §e" + shopItem.getStock());
            // The per-stack figure is unit price times the item's max stack size. For example,
            // 2.50 × 64 = 160.00.
            lore.add("§6Per Stack: §e" + plugin.getEconomyManager().formatMoney(shopItem.getPrice() * displayItem.getMaxStackSize()));
            
            String itemKey = ItemUtils.getItemKey(displayItem);
            double avgPrice = plugin.getPriceManager().getAveragePrice(itemKey);
            // The market comparison line is skipped when no average is known (0 or less), which
            // also keeps the percentage from dividing by zero.
            if (avgPrice > 0) {
                // This gives the percentage gap from the market average. A price of 12 against an
                // average of 10 gives +20.0% in red, a price of 8 gives -20.0% in green (the minus
                // sign comes from the format), and an exact match shows ±0%.
                double priceDiff = ((shopItem.getPrice() - avgPrice) / avgPrice) * 100;
                String priceIndicator = priceDiff > 0 ? "§c+" + String.format("%.1f", priceDiff) + "%" : priceDiff < 0 ? "§a" + String.format("%.1f", priceDiff) + "%" : "§e±0%";
                lore.add("§7Market Avg: §f" + plugin.getEconomyManager().formatMoney(avgPrice) + " " + priceIndicator);
            }
            
            lore.add("");
            if (isOwner) {
                if (!shopItem.isListed()) {
                    lore.add(plugin.getLanguageManager().get(player, "gui.player-shop.not-listed"));
                    lore.add("");
                }
                lore.add(plugin.getLanguageManager().get(player, "gui.player-shop.arrow-restock"));
                lore.add(plugin.getLanguageManager().get(player, "gui.player-shop.arrow-price"));
                lore.add(plugin.getLanguageManager().get(player, "gui.player-shop.arrow-stats"));
                lore.add(plugin.getLanguageManager().get(player, "gui.player-shop.arrow-remove"));
            } else {
                // Visitors get buy hints only for a listed item in an open shop. An unlisted item
                // reads as not for sale, even when the shop is closed.
                if (shop.isActive() && shopItem.isListed()) {
                    lore.add(plugin.getLanguageManager().get(player, "gui.player-shop.customer-line1"));
                    lore.add(plugin.getLanguageManager().get(player, "gui.player-shop.customer-line2"));
                } else if (!shopItem.isListed()) {
                    lore.add(plugin.getLanguageManager().get(player, "gui.player-shop.not-for-sale"));
                } else {
                    lore.add(plugin.getLanguageManager().get(player, "gui.player-shop.shop-closed"));
                }
            }
            
            meta.setLore(lore);
            displayItem.setItemMeta(meta);
        }
        
        return displayItem;
    }
    
    private ItemStack createEmptySlotItem(int slot) {
        // The name shows slot + 1, so shop slot 0 appears as slot 1.
        return createItem(Material.LIGHT_GRAY_STAINED_GLASS_PANE, plugin.getLanguageManager().get(player, "gui.player-shop.empty-slot", "slot", slot + 1), plugin.getLanguageManager().get(player, "gui.player-shop.drag-here"), plugin.getLanguageManager().get(player, "gui.player-shop.click-to-add"), "", plugin.getLanguageManager().get(player, "gui.player-shop.stock-from-inv"));
    }
    
    private void handleItemClick(int slot, PlayerShop.ShopItem shopItem, ClickType clickType) {
        if (isOwner) {
            // Owner clicks map to actions: left restocks, right sets the price, middle opens
            // statistics, and shift-right takes the listing back. Any other click type does
            // nothing.
            switch (clickType) {
                case LEFT:
                    playClickSound();
                    navigateTo(new RestockItemGUI(player, plugin, shop, slot));
                    break;
                case RIGHT:
                    playClickSound();
                    navigateTo(new SetPriceGUI(player, plugin, shop, slot));
                    break;
                case MIDDLE:
                    playClickSound();
                    navigateTo(new ShopStatsGUI(player, plugin, shop));
                    break;
                case SHIFT_RIGHT:
                    playClickSound();
                    // All remaining stock is returned as a single stack. The space check is made
                    // with the full stock amount before anything is removed.
                    ItemStack returned = shopItem.getItem().clone();
                    returned.setAmount(shopItem.getStock());
                    if (ItemUtils.hasInventorySpace(player, returned, shopItem.getStock())) {
                        // The listing is dropped first, then the matching stock is taken from the
                        // linked chest, the shop is saved, and only then are the items given to
                        // the owner with their tracking UUID cleared.
                        shop.removeItem(slot);
                        removeItemsFromChest(plugin, shop, shopItem.getItem(), shopItem.getStock());
                        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> plugin.getShopDataManager().saveShop(shop));
                        AntiScamUtils.clearItemUUID(returned, plugin);
                        player.getInventory().addItem(returned);
                        plugin.getLanguageManager().send(player, "shop.item-removed-returned");
                        refresh();
                    } else {
                        plugin.getLanguageManager().send(player, "shop.not-enough-inventory");
                    }
                    break;
            }
        } else {
            // In a closed shop, visitors get an error message for any click and no purchase runs.
            if (shop.isActive()) {
                if (!shopItem.isListed()) {
                    playErrorSound();
                    plugin.getLanguageManager().send(player, "shop.not-for-sale");
                    return;
                }
                
                if (clickType == ClickType.MIDDLE) {
                    playClickSound();
                    navigateTo(new BuyQuantityGUI(player, plugin, shop, slot));
                    return;
                }
                
                // The quantity depends on the click. Plain left click buys 1. Right click buys up
                // to one stack: with 40 in stock and a max stack of 64 it buys 40. Shift-left buys
                // up to 16, and shift-right buys all stock. Middle click opens BuyQuantityGUI for
                // a custom amount.
                int amount = 1;
                if (clickType == ClickType.RIGHT) {
                    amount = Math.min(shopItem.getItem().getMaxStackSize(), shopItem.getStock());
                } else if (clickType == ClickType.SHIFT_LEFT) {
                    amount = Math.min(16, shopItem.getStock());
                } else if (clickType == ClickType.SHIFT_RIGHT) {
                    amount = shopItem.getStock();
                }
                
                handlePurchase(slot, shopItem, amount);
            } else {
                playErrorSound();
                plugin.getLanguageManager().send(player, "shop.shop-currently-closed");
            }
        }
    }
    
    private void handleEmptySlotClick(int slot, org.bukkit.event.inventory.InventoryClickEvent event) {
        // The handler only acts when the cursor holds an item. A click with an empty cursor on a
        // placeholder does nothing.
        ItemStack cursor = event.getCursor();
        if (cursor != null && cursor.getType() != Material.AIR) {
            event.setCancelled(true);
            playClickSound();
            ItemStack itemToAdd = cursor.clone();
            // The cursor is emptied after cloning, so the dragged item exists only as the copy
            // handed to SetPriceGUI.
            event.setCursor(null);
            navigateTo(new SetPriceGUI(player, plugin, shop, slot, itemToAdd));
        }
    }
    
    /**
     * The cheap checks run first and leave the shop untouched: permission, self-purchase, balance
     * and inventory space. Only then is the listing re-checked and the sale applied while holding
     * the shop's lock.
     */
    private void handlePurchase(int slot, PlayerShop.ShopItem shopItem, int amount) {
        if (!player.hasPermission("marketplaceplus.shop.buy")) {
            playErrorSound();
            plugin.getLanguageManager().send(player, "shop.no-permission-buy");
            return;
        }
        
        // Ownership is checked again here by UUID, which guards callers that reach this method
        // outside the visitor branch.
        if (player.getUniqueId().equals(shop.getOwnerId())) {
            playErrorSound();
            plugin.getLanguageManager().send(player, "shop.cannot-buy-own-shop");
            return;
        }
        
        // The total is unit price times quantity. For example, 2.50 × 16 = 40.00.
        double totalCost = shopItem.getPrice() * amount;
        
        if (!plugin.getEconomyManager().hasBalance(player, totalCost)) {
            playErrorSound();
            plugin.getLanguageManager().send(player, "shop.insufficient-funds-amount", "amount", plugin.getEconomyManager().formatMoney(totalCost));
            return;
        }
        
        ItemStack purchaseItem = shopItem.getItem().clone();
        purchaseItem.setAmount(amount);
        
        if (!ItemUtils.hasInventorySpace(player, purchaseItem, amount)) {
            playErrorSound();
            plugin.getLanguageManager().send(player, "shop.not-enough-inventory");
            return;
        }
        
        // The lock on the shop object serializes this block with any other code that locks the
        // same shop. Stock and identity are re-read inside it because they may have changed since
        // the balance and space checks.
        synchronized (shop) {
            // The owner may have taken back or replaced this slot's listing since the view was drawn.
            if (shop.getItems().get(slot) != shopItem) {
                playErrorSound();
                plugin.getLanguageManager().send(player, "gui.buy-quantity.no-longer-available");
                refresh();
                return;
            }
            // A listing can lose stock to another buyer after the amount was picked from the drawn
            // stock value. In that case the purchase is refused rather than cut down.
            if (shopItem.getStock() < amount) {
                playErrorSound();
                plugin.getLanguageManager().send(player, "shop.not-enough-stock-race");
                return;
            }
            
            OfflinePlayer shopOwner = plugin.getServer().getOfflinePlayer(shop.getOwnerId());
            // Tax is skipped only when the owner is online and holds the bypass permission.
            // Otherwise the configured percentage, 5.0 by default, becomes a rate of 0.05.
            double taxRate = shopOwner.isOnline() && shopOwner.getPlayer().hasPermission("marketplaceplus.admin.bypass.tax") ? 0 : plugin.getConfig().getDouble("player-shops.shop-tax-percentage", 5.0) / 100;
            // With a 100.00 sale and a 5% tax, the owner's share is 95.00.
            double ownerAmount = totalCost * (1 - taxRate);
            
            // Rated shops earn a bonus of average rating × per-star percent on top of the taxed
            // share. For example, a 4.0 rating at 2% per star gives 8%, so 95.00 becomes 102.60,
            // which can exceed what the buyer paid.
            if (plugin.getConfig().getBoolean("player-shops.rating-bonus.enabled", true) && shop.getTotalRatings() > 0) {
                double perStarBonus = plugin.getConfig().getDouble("player-shops.rating-bonus.per-star", 2.0) / 100.0;
                double ratingBonus = shop.getAverageRating() * perStarBonus;
                ownerAmount *= (1 + ratingBonus);
            }
            
            // Stock is taken before the money is withdrawn. If the withdrawal fails, the stock is
            // put back and the shop is saved again, so a failed charge leaves the stock count as
            // it was.
            shop.purchaseItem(slot, amount);
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> plugin.getShopDataManager().saveShop(shop));
            
            if (!plugin.getEconomyManager().withdrawPlayer(player, totalCost)) {
                shop.restockItem(slot, amount);
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> plugin.getShopDataManager().saveShop(shop));
                playErrorSound();
                plugin.getLanguageManager().send(player, "shop.transaction-failed");
                return;
            }
            
            // The owner's share, after tax and any rating bonus, is what is added to the shop's
            // total earnings and reported to the owner below.
            shop.setTotalEarnings(shop.getTotalEarnings() + ownerAmount);
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> plugin.getShopDataManager().saveShop(shop));
            // When the tax was bypassed, the tax that would have applied at the configured rate is
            // recorded as saved for the owner instead of as collected.
            if (taxRate > 0) plugin.getCacheManager().getPlaceholderData().addTaxCollected(totalCost * taxRate);
            else plugin.getCacheManager().getPlaceholderData().addPlayerTaxSaved(shop.getOwnerId(), totalCost * plugin.getConfig().getDouble("player-shops.shop-tax-percentage", 5.0) / 100);
            // The tracking UUID is cleared before the bought stack goes into the buyer's
            // inventory.
            AntiScamUtils.clearItemUUID(purchaseItem, plugin);
            player.getInventory().addItem(purchaseItem);
            
            // Chest stock is reduced only for chest-linked shops, by the purchased amount, taking
            // from matching stacks.
            if (shop.getChestLocation() != null) {
                removeItemsFromChest(plugin, shop, shopItem.getItem(), amount);
            }
            
            // The sale feeds the price history, which supplies the market average shown in each
            // listing's lore.
            plugin.getPriceManager().recordPrice(purchaseItem, totalCost, amount);
            plugin.getTradeHistoryManager().recordShopPurchase(shop, player, purchaseItem, totalCost);
            
            if (plugin.getDiscordWebhookManager() != null) {
                plugin.getDiscordWebhookManager().sendShopSaleNotification(shop, player, purchaseItem, totalCost, amount);
            }
            
            playSuccessSound();
            plugin.getLanguageManager().send(player, "shop.purchased",
                    "amount", amount,
                    "item", ItemUtils.getItemName(purchaseItem),
                    "price", plugin.getEconomyManager().formatMoney(totalCost));
            
            // The owner is told about the sale only when online, once through a language message
            // and once through the notification manager.
            OfflinePlayer owner = plugin.getServer().getOfflinePlayer(shop.getOwnerId());
            if (owner.isOnline()) {
                plugin.getLanguageManager().send(owner.getPlayer(), "ext.shop.purchased-msg",
                        "buyer", player.getName(),
                        "count", amount,
                        "item", ItemUtils.getItemName(purchaseItem),
                        "amount", plugin.getEconomyManager().formatMoney(ownerAmount));
                plugin.getNotificationManager().notifyShopSale(owner.getPlayer(), player.getName(), ItemUtils.getItemName(purchaseItem), amount, ownerAmount);
            }
            
            refresh();
        }
    }
    
    /**
     * Adds up the stack sizes in the viewer's inventory that match any listing, ignoring the
     * tracking UUID. A stack matching more than one listing is counted once for each of them.
     */
    private int countRestockableItems() {
        int count = 0;
        for (PlayerShop.ShopItem shopItem : shop.getItems().values()) {
            for (int i = 0; i < player.getInventory().getStorageContents().length; i++) {
                ItemStack invItem = player.getInventory().getItem(i);
                if (invItem != null && AntiScamUtils.isSimilarIgnoreUUID(invItem, shopItem.getItem(), plugin)) {
                    count += invItem.getAmount();
                }
            }
        }
        return count;
    }
    
    /**
     * For each listing, every matching inventory stack is emptied from its slot and offered to the
     * chest. Only the amount that fit is added to stock, and addItemsToChest hands anything left
     * over back to the owner. Returns the total units restocked.
     */
    private int performQuickStock() {
        int totalRestocked = 0;
        Map<Integer, PlayerShop.ShopItem> shopItems = shop.getItems();
        
        for (Map.Entry<Integer, PlayerShop.ShopItem> entry : shopItems.entrySet()) {
            int slot = entry.getKey();
            PlayerShop.ShopItem shopItem = entry.getValue();
            
            for (int i = 0; i < player.getInventory().getStorageContents().length; i++) {
                ItemStack invItem = player.getInventory().getItem(i);
                if (invItem != null && AntiScamUtils.isSimilarIgnoreUUID(invItem, shopItem.getItem(), plugin)) {
                    player.getInventory().setItem(i, null);
                    int amount = addItemsToChest(plugin, shop, player, shopItem.getItem(), invItem.getAmount());
                    shop.restockItem(slot, amount);
                    totalRestocked += amount;
                }
            }
        }
        
        // The client inventory is resynced only when something actually moved.
        if (totalRestocked > 0) {
            player.updateInventory();
        }
        return totalRestocked;
    }
    
    /**
     * Counts inventory stacks that match no listing. Two identical unlisted stacks count as 2,
     * because the count is per stack.
     */
    private int countNewItems() {
        int count = 0;
        for (int i = 0; i < player.getInventory().getStorageContents().length; i++) {
            ItemStack invItem = player.getInventory().getItem(i);
            
            if (invItem == null || invItem.getType() == Material.AIR) continue;
            
            boolean isExisting = false;
            for (PlayerShop.ShopItem shopItem : shop.getItems().values()) {
                if (AntiScamUtils.isSimilarIgnoreUUID(invItem, shopItem.getItem(), plugin)) {
                    isExisting = true;
                    break;
                }
            }
            
            if (!isExisting) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Each inventory stack with no matching listing goes to the lowest free shop slot, with a
     * price of 0.0 and the amount that fit in the chest as its stock. Returns the number of new
     * listings made.
     */
    private int addNewItemsFromInventory() {
        int added = 0;
        int maxSlots = 27;
        
        for (int i = 0; i < player.getInventory().getStorageContents().length; i++) {
            ItemStack invItem = player.getInventory().getItem(i);
            
            if (invItem == null || invItem.getType() == Material.AIR) continue;
            
            boolean isExisting = false;
            for (PlayerShop.ShopItem shopItem : shop.getItems().values()) {
                if (AntiScamUtils.isSimilarIgnoreUUID(invItem, shopItem.getItem(), plugin)) {
                    isExisting = true;
                    break;
                }
            }
            
            if (!isExisting) {
                int emptySlot = -1;
                for (int s = 0; s < maxSlots; s++) {
                    if (!shop.getItems().containsKey(s)) {
                        emptySlot = s;
                        break;
                    }
                }
                
                // The scan stops at the first unmatched stack that finds no free slot among 0–26,
                // leaving the rest in the inventory.
                if (emptySlot == -1) break;
                
                ItemStack cleanItem = invItem.clone();
                AntiScamUtils.clearItemUUID(cleanItem, plugin);
                player.getInventory().setItem(i, null);
                shop.addItem(emptySlot, cleanItem, 0.0, addItemsToChest(plugin, shop, player, cleanItem, invItem.getAmount()));
                added++;
            }
        }
        
        if (added > 0) {
            player.updateInventory();
        }
        
        return added;
    }

    private void addBottomControls() {
        if (isOwner) {
            ItemStack settingsButton = createItem(Material.COMPARATOR, "§6Shop Settings", "§7Configure shop name, description,", "§7and other settings");
            setItem(48, settingsButton, e -> { playClickSound(); navigateTo(new ShopSettingsGUI(player, plugin, shop)); });
            
            // Both counts are taken when the button is drawn, so the lore and the left-click guard
            // below reflect the inventory at that moment, not at click time.
            int restockableCount = countRestockableItems();
            int newItemCount = countNewItems();
            ItemStack quickStock = createItem(Material.HOPPER, "§aQuick Stock", "§7Restock existing items", "§7from your inventory", "", "§7Restockable: §e" + restockableCount + " §7items", "§7New items: §e" + newItemCount + " §7stacks", "", "§aLeft Click: §7Restock existing", "§eShift Click: §7Add new items too");
            setItem(49, quickStock, e -> {
                playClickSound();
                
                // Shift-click restocks existing listings first, then lists the remaining unmatched
                // stacks, and saves once after both steps if either did anything.
                if (e.isShiftClick()) {
                    int restocked = performQuickStock();
                    int added = addNewItemsFromInventory();
                    
                    if (restocked <= 0 && added <= 0) {
                        plugin.getLanguageManager().send(player, "shop.no-items-to-add");
                    } else {
                        playSuccessSound();
                        if (restocked > 0) {
                            plugin.getLanguageManager().send(player, "shop.restocked", "count", restocked);
                        }
                        if (added > 0) {
                            player.sendMessage(LanguageManager.color("&aAdded &e" + added + " &anew items (set prices!)"));
                        }
                        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> plugin.getShopDataManager().saveShop(shop));
                        refresh();
                    }
                } else {
                    // Left click relies on the count captured when the screen was drawn. An
                    // inventory emptied since then is still let through and simply restocks
                    // nothing.
                    if (restockableCount == 0) {
                        playErrorSound();
                        plugin.getLanguageManager().send(player, "shop.no-matching-restock");
                        return;
                    }
                    
                    int restocked = performQuickStock();
                    if (restocked > 0) {
                        playSuccessSound();
                        plugin.getLanguageManager().send(player, "shop.restocked", "count", restocked);
                        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> plugin.getShopDataManager().saveShop(shop));
                        refresh();
                    }
                }
            });
            
            ItemStack statsButton = createItem(Material.BOOK, "§eShop Statistics", "§7View detailed shop analytics");
            setItem(50, statsButton, e -> { playClickSound(); navigateTo(new ShopStatsGUI(player, plugin, shop)); });
            
            ItemStack backButton = createItem(Material.ARROW, "§cBack", "§7Return to my shops");
            setItem(53, backButton, e -> { playClickSound(); navigateTo(new MyShopsGUI(player, plugin)); });
        } else {
            ItemStack backButton = createItem(Material.ARROW, "§cBack", "§7Return to shop browser");
            setItem(49, backButton, e -> { playClickSound(); navigateTo(new ShopBrowserGUI(player, plugin)); });
            
            // Rate and report buttons appear only for open shops. Visitors of a closed shop get
            // only the back button.
            if (shop.isActive()) {
                ItemStack rateButton = createItem(Material.NETHER_STAR, "§6Rate Shop", "§7Current Rating: §6" + String.format("%.1f", shop.getAverageRating()) + " ★", "§7Total Ratings: §b" + shop.getTotalRatings(), "", "§eClick to rate this shop");
                setItem(50, rateButton, e -> { playClickSound(); navigateTo(new RateShopGUI(player, plugin, shop)); });
                
                ItemStack reportButton = createItem(Material.BARRIER, "§cReport Shop", "§7Report suspicious activity", "§7or rule violations");
                setItem(51, reportButton, e -> { playClickSound(); navigateTo(new ReportItemGUI(player, plugin, shop)); });
            }
        }
    }
    
    /**
     * Puts stock the owner adds from the shop screen into a chest-linked shop's chest, which holds
     * that shop's stock. What doesn't fit goes back to the owner; returns how many went in (all of
     * them for a shop without a chest).
     */
    public static int addItemsToChest(MarketPlacePlus plugin, PlayerShop shop, Player owner, ItemStack itemType, int amount) {
        // A non-positive amount is returned unchanged without touching the chest.
        if (shop.getChestLocation() == null || amount <= 0) return amount;
        // A linked location whose block is no longer a chest is treated like no chest, and the
        // full amount is reported as placed.
        if (!(shop.getChestLocation().getBlock().getState() instanceof org.bukkit.block.Chest chest)) return amount;

        ItemStack stack = itemType.clone();
        AntiScamUtils.clearItemUUID(stack, plugin);
        stack.setAmount(amount);
        int left = 0;
        // addItem returns the stacks that did not fit. For example, offering 100 units to a chest
        // with room for 40 returns 60, gives those 60 back to the owner, and the method returns
        // 40.
        for (ItemStack rest : chest.getInventory().addItem(stack).values()) {
            left += rest.getAmount();
            owner.getInventory().addItem(rest);
        }
        return amount - left;
    }

    /**
     * Takes up to amount matching units, ignoring the tracking UUID, from a chest-linked shop's
     * chest. It does nothing when the shop has no chest or the block is no longer a chest.
     */
    public static void removeItemsFromChest(MarketPlacePlus plugin, PlayerShop shop, ItemStack itemType, int amount) {
        if (shop.getChestLocation() == null) return;
        
        org.bukkit.block.Block block = shop.getChestLocation().getBlock();
        if (!(block.getState() instanceof org.bukkit.block.Chest)) return;
        
        org.bukkit.block.Chest chest = (org.bukkit.block.Chest) block.getState();
        org.bukkit.inventory.Inventory chestInv = chest.getInventory();
        
        int remaining = amount;
        // Slots are scanned in order and the loop stops as soon as the amount is met. If the chest
        // holds fewer matching units, it takes what there is and the shortfall is not reported.
        for (int i = 0; i < chestInv.getSize() && remaining > 0; i++) {
            ItemStack chestItem = chestInv.getItem(i);
            if (chestItem != null && AntiScamUtils.isSimilarIgnoreUUID(chestItem, itemType, plugin)) {
                // Each matching stack gives up to what is still owed. For example, taking 10 from
                // stacks of 4 then 64 clears the first stack and leaves 58 in the second.
                int take = Math.min(remaining, chestItem.getAmount());
                if (take >= chestItem.getAmount()) {
                    chestInv.setItem(i, null);
                } else {
                    chestItem.setAmount(chestItem.getAmount() - take);
                }
                remaining -= take;
            }
        }
    }
}
