package MPP.marketPlacePlus.gui;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.lang.LanguageManager;
import MPP.marketPlacePlus.models.CollectableItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Base of every chest menu: owns the inventory and the per-slot click handlers, and keeps track of
 * which menu each player is looking at so GUIListener can route clicks and closes to it.
 */
public abstract class BaseGUI {

    /**
     * The menu each player is looking at. An entry is added once the menu's inventory is open and
     * removed when that same menu closes, so the close of the previous menu, which fires while the
     * next one is being opened, still reaches the previous menu.
     */
    private static final Map<UUID, BaseGUI> openGUIs = new ConcurrentHashMap<>();

    protected final Player player;
    protected final Inventory inventory;
    protected final Map<Integer, Consumer<InventoryClickEvent>> clickHandlers = new HashMap<>();

    /**
     * Only creates the inventory. The contents are built by setupGUI when the menu opens, because
     * subclass fields are assigned after this constructor returns.
     */
    public BaseGUI(Player player, String title, int rows) {
        this.player = player;
        this.inventory = Bukkit.createInventory(null, rows * 9, title);
    }

    /**
     * Places the items and click handlers. Runs on every open() and refresh(), after the
     * inventory and handlers have been cleared.
     */
    public abstract void setupGUI();

    /**
     * Shows this menu, rebuilt from scratch. May be called again on the same instance; if the menu
     * is already on screen it is rebuilt in place.
     */
    public void open() {
        inventory.clear();
        clickHandlers.clear();
        if (!isShowing()) {
            // Opening closes the current menu first; its close event finds it still registered.
            player.openInventory(inventory);
        }
        openGUIs.put(player.getUniqueId(), this);
        setupGUI();
    }

    /**
     * Clears the contents and handlers and runs setupGUI again on the open view, without closing
     * it, so no close handling runs.
     */
    public void refresh() {
        inventory.clear();
        clickHandlers.clear();
        setupGUI();
    }

    /**
     * Opens another menu in place of this one. This menu's handleClose runs while the other one
     * opens.
     */
    protected void navigateTo(BaseGUI next) {
        next.open();
    }

    /**
     * Closes this menu on the next tick, so it is safe to call from a click handler. Nothing is
     * closed if another inventory has been opened by then.
     */
    protected void safeClose() {
        MarketPlacePlus plugin = MarketPlacePlus.getInstance();
        if (plugin == null) {
            if (isShowing()) {
                player.closeInventory();
            }
            return;
        }
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (isShowing()) {
                player.closeInventory();
            }
        });
    }

    /**
     * Fills the top row, the bottom row and columns 0 and 8 with display-only panes.
     */
    protected void fillBorder(Material material) {
        ItemStack pane = createItem(material, " ");
        int size = inventory.getSize();
        int lastRow = size / 9 - 1;
        for (int slot = 0; slot < size; slot++) {
            int row = slot / 9;
            int column = slot % 9;
            if (row == 0 || row == lastRow || column == 0 || column == 8) {
                setItem(slot, pane.clone(), null);
            }
        }
    }

    /**
     * Builds an item with the given display name and lore lines, used as given (already coloured).
     */
    protected ItemStack createItem(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null && lore.length > 0) {
                meta.setLore(new ArrayList<>(Arrays.asList(lore)));
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Puts an item in a slot of this menu. A null handler makes the item display-only and removes
     * any handler the slot had.
     */
    protected void setItem(int slot, ItemStack item, Consumer<InventoryClickEvent> handler) {
        inventory.setItem(slot, item);
        if (handler != null) {
            clickHandlers.put(slot, handler);
        } else {
            clickHandlers.remove(slot);
        }
    }

    /**
     * Previous and next buttons in slots 48 and 50. Both pages are zero-based: previous shows
     * when currentPage is above 0, next when currentPage is below lastPage.
     */
    protected void addNavigationButtons(int currentPage, int lastPage, Runnable onPrevious, Runnable onNext) {
        LanguageManager lang = MarketPlacePlus.getInstance().getLanguageManager();
        if (currentPage > 0) {
            ItemStack previous = createItem(Material.ARROW,
                lang.get(player, "general.previous"),
                lang.get(player, "general.click-to-go-page", "page", String.valueOf(currentPage)));
            setItem(48, previous, e -> {
                playClickSound();
                onPrevious.run();
            });
        }
        if (currentPage < lastPage) {
            ItemStack next = createItem(Material.ARROW,
                lang.get(player, "general.next"),
                lang.get(player, "general.click-to-go-page", "page", String.valueOf(currentPage + 2)));
            setItem(50, next, e -> {
                playClickSound();
                onNext.run();
            });
        }
    }

    /** Gives the item back to the player; what doesn't fit goes to the collection box. */
    protected void giveBack(ItemStack item) {
        player.getInventory().addItem(item).values().forEach(rest -> MarketPlacePlus.getInstance().getCollectionManager()
                .addItem(player.getUniqueId(), rest, CollectableItem.CollectionType.CANCELLED_LISTING, 0));
    }

    protected void playClickSound() {
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
    }

    protected void playErrorSound() {
        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
    }

    protected void playSuccessSound() {
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
    }

    /**
     * Receives every click made while this menu is open, in the menu or in the player's own
     * inventory. A click in the menu is cancelled and then given to its slot's handler, which may
     * allow it again.
     */
    public void handleClick(InventoryClickEvent event) {
        if (event.getClickedInventory() != inventory) {
            return;
        }
        event.setCancelled(true);
        Consumer<InventoryClickEvent> handler = clickHandlers.get(event.getSlot());
        if (handler != null) {
            handler.accept(event);
        }
    }

    /**
     * Runs when this menu's inventory closes. Forgets the menu only if it is still the one
     * registered for the player.
     */
    public void handleClose(InventoryCloseEvent event) {
        openGUIs.remove(player.getUniqueId(), this);
    }

    /**
     * The menu the player has open, if its inventory is the given one; otherwise null.
     */
    public static BaseGUI getOpenGUI(Player player, Inventory inventory) {
        BaseGUI gui = openGUIs.get(player.getUniqueId());
        return gui != null && gui.inventory == inventory ? gui : null;
    }

    /**
     * Forgets the menu held for a player, e.g. when they leave.
     */
    public static void removeOpenGUI(UUID playerId) {
        openGUIs.remove(playerId);
    }

    /**
     * Drops the menus held for players who are no longer online.
     */
    public static void cleanupOfflinePlayers() {
        openGUIs.values().removeIf(gui -> !gui.player.isOnline());
    }

    private boolean isShowing() {
        return player.getOpenInventory() != null && player.getOpenInventory().getTopInventory() == inventory;
    }
}
