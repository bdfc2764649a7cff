package MPP.marketPlacePlus.listeners;

import MPP.marketPlacePlus.gui.BaseGUI;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;

/**
 * Routes clicks and closes to the plugin's chest menus and keeps items from moving into or out of
 * a menu on their own.
 */
public class GUIListener implements Listener {

    /**
     * Every click made while a menu is open goes to that menu, whether it lands in the menu or in
     * the player's own inventory below it. Clicks in the menu are cancelled first, and so is
     * anything but a plain left or right click below it (a shift-click would move a stack into the
     * menu, a double-click would collect matching items out of it). The menu's handler may allow
     * a click again.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();

        Inventory top = event.getView().getTopInventory();
        BaseGUI gui = BaseGUI.getOpenGUI(player, top);
        if (gui == null) return;

        Inventory clicked = event.getClickedInventory();
        if (clicked == top) {
            event.setCancelled(true);
        } else if (clicked != null && event.getClick() != ClickType.LEFT && event.getClick() != ClickType.RIGHT) {
            event.setCancelled(true);
        }

        gui.handleClick(event);
    }

    /**
     * A drag that touches any slot of an open menu is cancelled. Drags only within the player's
     * own inventory are left alone.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();

        Inventory top = event.getView().getTopInventory();
        if (BaseGUI.getOpenGUI(player, top) == null) return;

        int topSize = top.getSize();
        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot < topSize) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * The close goes to the menu whose inventory closed, at once, so flags set just before
     * closeInventory are seen by its handleClose.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        Player player = (Player) event.getPlayer();

        BaseGUI gui = BaseGUI.getOpenGUI(player, event.getInventory());
        if (gui != null) {
            gui.handleClose(event);
        }
    }
}
