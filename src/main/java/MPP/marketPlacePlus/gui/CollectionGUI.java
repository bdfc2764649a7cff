/*
 * Shows a player's pending collection items (expired or cancelled listings, sales, won auctions,
 * outbid returns, shop returns) in a six-row inventory, 28 per page, and hands them back into the
 * player's inventory. setupGUI draws the page from the cached collectableItems list, and
 * handleClick maps a clicked slot back to an index in that list. Each collect path first removes
 * the entry through the collection manager and gives a cloned stack only when removal succeeds.
 * After every collect, refreshItems reloads the list in place and setupGUI redraws it.
 */
package MPP.marketPlacePlus.gui;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.lang.LanguageManager;
import MPP.marketPlacePlus.models.CollectableItem;
import MPP.marketPlacePlus.utils.AntiScamUtils;
import MPP.marketPlacePlus.utils.ItemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class CollectionGUI extends BaseGUI {
    
    private final MarketPlacePlus plugin;
    /**
     * Cached copy of the player's pending items. refreshItems refills this same list in place, so
     * the indexes used by setupGUI and handleClick always refer to its current contents.
     */
    private final List<CollectableItem> collectableItems;
    /**
     * Zero-based page number; the player sees it as currentPage + 1.
     */
    private int currentPage = 0;
    /**
     * 28 is the four inner rows times seven columns left inside the border of the 54-slot
     * inventory, matching the length of the slots table.
     */
    private static final int ITEMS_PER_PAGE = 28;
    
    /**
     * Stops a second collect-all from starting on this GUI while one is running; collectAllItems
     * sets it and clears it in a finally block.
     */
    private final AtomicBoolean isCollecting = new AtomicBoolean(false);
    
    public CollectionGUI(MarketPlacePlus plugin, Player player) {
        super(player, LanguageManager.color(MarketPlacePlus.getInstance().getLanguageManager().get(player, "gui.collection.title")), 6);
        this.plugin = plugin;
        this.collectableItems = plugin.getCollectionManager().getPlayerItems(player.getUniqueId());
    }
    
    @Override
    public void setupGUI() {
        // Clearing first keeps items from a previous page, or from entries already collected, from
        // staying in slots this draw leaves empty.
        inventory.clear();
        
        // Add border
        ItemStack border = createItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        // Top row is 0-8 and bottom row is 45-53; the pairs below are the left and right edge
        // slots of rows one to four (9/17, 18/26, 27/35, 36/44).
        for (int i = 0; i < 9; i++) inventory.setItem(i, border);
        for (int i = 45; i < 54; i++) inventory.setItem(i, border);
        inventory.setItem(9, border);
        inventory.setItem(17, border);
        inventory.setItem(18, border);
        inventory.setItem(26, border);
        inventory.setItem(27, border);
        inventory.setItem(35, border);
        inventory.setItem(36, border);
        inventory.setItem(44, border);
        
        // Display collectable items
        int startIndex = currentPage * ITEMS_PER_PAGE;
        // endIndex is only used to decide whether the next arrow appears. Example: 30 items on
        // page 1 gives start 28 and end 30, so items 28 and 29 go in slots 10 and 11 and no next
        // arrow is drawn.
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, collectableItems.size());
        
        // Inner slots in row order; slots[i] shows the i-th item of the page, and getItemIndex
        // uses the same table to map a click back to i.
        int[] slots = {10,11,12,13,14,15,16, 19,20,21,22,23,24,25, 28,29,30,31,32,33,34, 37,38,39,40,41,42,43};
        
        for (int i = 0; i < ITEMS_PER_PAGE && (startIndex + i) < collectableItems.size(); i++) {
            CollectableItem collectableItem = collectableItems.get(startIndex + i);
            
            // The stack is cloned so the display lore is never written onto the stored stack that
            // is later given to the player.
            ItemStack displayItem = collectableItem.getItemStack().clone();
            ItemMeta meta = displayItem.getItemMeta();
            if (meta != null) {
                // Existing lore is kept and the collection details are appended below a blank line
                // and a separator.
                List<String> lore = meta.getLore() != null ? meta.getLore() : new ArrayList<>();
                lore.add("");
                lore.add("§7─────────────────");
                
                // Add collection info
                switch (collectableItem.getType()) {
                    case EXPIRED_LISTING:
                        lore.add(plugin.getLanguageManager().get(player, "gui.collection.expired-listing"));
                        // Prices are shown with two decimals, e.g. 12.5 becomes "12.50";
                        // CANCELLED_LISTING adds a single line with no price.
                        lore.add(plugin.getLanguageManager().get(player, "gui.collection.listed-for", "amount", String.format("%.2f", collectableItem.getPrice())));
                        break;
                    case SOLD_ITEM:
                        lore.add(plugin.getLanguageManager().get(player, "gui.collection.sold-money"));
                        lore.add(plugin.getLanguageManager().get(player, "gui.collection.sold-for", "amount", String.format("%.2f", collectableItem.getPrice())));
                        break;
                    case AUCTION_WON:
                        lore.add(plugin.getLanguageManager().get(player, "gui.collection.auction-won"));
                        lore.add(plugin.getLanguageManager().get(player, "gui.collection.won-for", "amount", String.format("%.2f", collectableItem.getPrice())));
                        break;
                    case OUTBID_RETURN:
                        lore.add(plugin.getLanguageManager().get(player, "gui.collection.outbid-returned"));
                        lore.add(plugin.getLanguageManager().get(player, "gui.collection.your-bid", "amount", String.format("%.2f", collectableItem.getPrice())));
                        break;
                    case CANCELLED_LISTING:
                        lore.add(plugin.getLanguageManager().get(player, "gui.collection.cancelled-listing"));
                        break;
                    case SHOP_RETURN:
                        lore.add(plugin.getLanguageManager().get(player, "gui.collection.shop-return"));
                        lore.add(plugin.getLanguageManager().get(player, "gui.collection.shop-removed"));
                        break;
                }
                
                lore.add(plugin.getLanguageManager().get(player, "gui.collection.added", "date", collectableItem.getFormattedTime()));
                lore.add("");
                lore.add(plugin.getLanguageManager().get(player, "gui.collection.click-collect"));
                lore.add(plugin.getLanguageManager().get(player, "gui.collection.shift-click-collect-all"));
                
                meta.setLore(lore);
                displayItem.setItemMeta(meta);
            }
            
            inventory.setItem(slots[i], displayItem);
        }
        
        // Navigation buttons
        if (currentPage > 0) {
            // Previous arrow only appears after page 0, and next only when items remain past this
            // page; handleClick uses the same conditions.
            inventory.setItem(48, createItem(Material.ARROW, plugin.getLanguageManager().get(player, "general.previous")));
        }
        
        if (endIndex < collectableItems.size()) {
            inventory.setItem(50, createItem(Material.ARROW, plugin.getLanguageManager().get(player, "general.next")));
        }
        
        // The info book replaces the centre of the top border. Its page total comes from
        // getTotalPages.
        inventory.setItem(4, createItem(Material.BOOK,
            plugin.getLanguageManager().get(player, "gui.collection.info-title"),
            plugin.getLanguageManager().get(player, "gui.collection.info-items", "count", collectableItems.size()),
            plugin.getLanguageManager().get(player, "gui.collection.info-page", "page", currentPage + 1, "max", getTotalPages()),
            "",
            plugin.getLanguageManager().get(player, "gui.collection.items-expire"),
            plugin.getLanguageManager().get(player, "gui.collection.make-sure-collect")
        ));
        
        // The count is the number of free storage slots at draw time, which is the same upper
        // bound that collectAllItems applies.
        inventory.setItem(49, createItem(Material.HOPPER,
            plugin.getLanguageManager().get(player, "gui.collection.collect-all-name"),
            plugin.getLanguageManager().get(player, "gui.collection.collect-all-desc1"),
            plugin.getLanguageManager().get(player, "gui.collection.collect-all-desc2"),
            "",
            plugin.getLanguageManager().get(player, "gui.collection.will-collect", "count", getAvailableSlots())
        ));
        
        inventory.setItem(53, createItem(Material.BARRIER, plugin.getLanguageManager().get(player, "gui.collection.back-name")));
    }
    
    @Override
    public void handleClick(InventoryClickEvent event) {
        // Every click is cancelled, including clicks in the player's own inventory, so no stack
        // can be moved; only clicks in this GUI's inventory go on to act.
        event.setCancelled(true);
        if (event.getClickedInventory() != inventory) return;
        
        int slot = event.getSlot();
        boolean isShiftClick = event.isShiftClick();
        
        // The 10-43 range also covers border slots such as 17 and 18. getItemIndex returns -1 for
        // those, so they are ignored, and an empty slot on a partial last page fails the size
        // check.
        if (slot >= 10 && slot <= 43) {
            int index = getItemIndex(slot);
            if (index >= 0 && index < ITEMS_PER_PAGE) {
                int actualIndex = currentPage * ITEMS_PER_PAGE + index;
                if (actualIndex < collectableItems.size()) {
                    // Shift-clicking any item collects everything, not just the clicked entry.
                    if (isShiftClick) {
                        collectAllItems();
                    } else {
                        collectItem(actualIndex);
                    }
                }
            }
        } else if (slot == 48 && currentPage > 0) {
            currentPage--;
            setupGUI();
        } else if (slot == 50 && (currentPage + 1) * ITEMS_PER_PAGE < collectableItems.size()) {
            currentPage++;
            setupGUI();
        } else if (slot == 49) {
            collectAllItems();
        } else if (slot == 53) {
            playClickSound();
            navigateTo(new AuctionHouseGUI(player, plugin));
        }
    }
    
    private void collectItem(int index) {
        // The list is re-read from the manager instead of the cache, so an entry removed since the
        // last draw is caught by the size check; index is a position in this fresh list.
        List<CollectableItem> currentItems = plugin.getCollectionManager().getPlayerItems(player.getUniqueId());
        if (index >= currentItems.size()) {
            plugin.getLanguageManager().send(player, "collection.no-longer-exists");
            refreshItems();
            setupGUI();
            return;
        }
        
        CollectableItem item = currentItems.get(index);
        
        // At least one empty slot is required before anything is removed, so no item leaves the
        // collection without room to receive it.
        if (player.getInventory().firstEmpty() == -1) {
            plugin.getLanguageManager().send(player, "collection.inventory-full");
            return;
        }
        
        // The entry is removed before the stack is given. If removal fails, for example because
        // the entry was already taken, only an error is sent and nothing is given.
        if (plugin.getCollectionManager().removeItem(player.getUniqueId(), item.getId())) {
            ItemStack itemToGive = item.getItemStack().clone();
            AntiScamUtils.clearItemUUID(itemToGive, plugin);
            
            player.getInventory().addItem(itemToGive);
            plugin.getLanguageManager().send(player, "collection.collected", "item", ItemUtils.getItemName(itemToGive));
            
            refreshItems();
            // Steps back a page when this page is now past the last one.
            if (currentPage > 0 && currentPage * ITEMS_PER_PAGE >= collectableItems.size()) {
                // Example: with 29 items, a player on page 1 collects its only item; 28 remain and
                // 1 * 28 >= 28, so page 0 is shown.
                currentPage--;
            }
            setupGUI();
        } else {
            plugin.getLanguageManager().send(player, "collection.collect-failed");
            refreshItems();
            setupGUI();
        }
    }
    
    private void collectAllItems() {
        // compareAndSet fails while another collect-all is in progress. The finally block resets
        // the flag even if a step throws.
        if (!isCollecting.compareAndSet(false, true)) {
            plugin.getLanguageManager().send(player, "collection.already-processing");
            return;
        }
        
        try {
            refreshItems(); // Refresh the list
            
            int collected = 0;
            // maxCollect is the count of empty storage slots taken before the loop; the loop also
            // stops as soon as firstEmpty reports no empty slot.
            int maxCollect = getAvailableSlots();
            int failed = 0;
            
            // A copy is iterated so that removeItem changing the manager's list cannot disturb the
            // loop.
            List<CollectableItem> currentItems = new ArrayList<>(plugin.getCollectionManager().getPlayerItems(player.getUniqueId()));
            
            for (CollectableItem item : currentItems) {
                if (collected >= maxCollect || player.getInventory().firstEmpty() == -1) break;
                
                // Remove from the collection before giving the item
                if (plugin.getCollectionManager().removeItem(player.getUniqueId(), item.getId())) {
                    ItemStack itemToGive = item.getItemStack().clone();
                    AntiScamUtils.clearItemUUID(itemToGive, plugin);
                    player.getInventory().addItem(itemToGive);
                    collected++;
                } else {
                    // Entries the manager refuses to remove are counted and not given.
                    failed++;
                }
            }
            
            refreshItems();
            if (collected > 0) {
                plugin.getLanguageManager().send(player, "collection.collected-count", "count", collected);
                if (failed > 0) {
                    plugin.getLanguageManager().send(player, "collection.collect-failed-count", "count", failed);
                }
                // Page 0 is restored only when nothing is left. The GUI is redrawn only if
                // something was collected; otherwise the player gets just a message.
                if (collectableItems.isEmpty() && currentPage > 0) {
                    currentPage = 0;
                }
                setupGUI();
            } else {
                if (failed > 0) {
                    plugin.getLanguageManager().send(player, "collection.collect-failed-generic");
                } else {
                    plugin.getLanguageManager().send(player, "collection.none-collected");
                }
            }
        } finally {
            isCollecting.set(false);
        }
    }
    
    /**
     * Returns the page position of an item slot, or -1 for any other slot; the table must match
     * the one in setupGUI.
     */
    private int getItemIndex(int slot) {
        int[] slots = {10,11,12,13,14,15,16, 19,20,21,22,23,24,25, 28,29,30,31,32,33,34, 37,38,39,40,41,42,43};
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == slot) return i;
        }
        return -1;
    }
    
    private int getAvailableSlots() {
        int count = 0;
        // getStorageContents covers the main storage slots only, so armour and off-hand slots are
        // not counted.
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item == null || item.getType() == Material.AIR) {
                count++;
            }
        }
        return count;
    }
    
    private int getTotalPages() {
        // Example: 30 items gives ceil(30 / 28.0) = 2 pages, and 0 items gives 0.
        return (int) Math.ceil((double) collectableItems.size() / ITEMS_PER_PAGE);
    }
    
    private void refreshItems() {
        // Clearing and refilling keeps the same final list object that setupGUI and handleClick
        // read.
        collectableItems.clear();
        collectableItems.addAll(plugin.getCollectionManager().getPlayerItems(player.getUniqueId()));
    }
}
