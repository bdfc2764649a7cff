/*
 * Builds a three-row settings panel for one shop, where each inner slot edits one property and
 * then writes the shop back through the data manager. Name and description edits close the
 * inventory and wait for a chat reply. They validate the reply, save it, and open a fresh settings
 * panel on the same shop object. The status and earnings clicks change the shop in place, save it
 * and refresh the panel. Delete, advertise and back either close the inventory or move to another
 * screen.
 */
package MPP.marketPlacePlus.gui;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.lang.LanguageManager;
import MPP.marketPlacePlus.models.PlayerShop;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ShopSettingsGUI extends BaseGUI {
    private final MarketPlacePlus plugin;
    private final PlayerShop shop;

    public ShopSettingsGUI(Player player, MarketPlacePlus plugin, PlayerShop shop) {
        // The {shop} placeholder in the language text is replaced with the shop's current name.
        // The static plugin instance is used because super must be called before the plugin field
        // is set.
        super(player, LanguageManager.color(
                MarketPlacePlus.getInstance().getLanguageManager().get(player, "gui.shop-settings.title")
                        .replace("{shop}", shop.getShopName())), 3);
        this.plugin = plugin;
        this.shop = shop;
    }

    @Override
    public void setupGUI() {
        // Add border
        fillBorder(org.bukkit.Material.GRAY_STAINED_GLASS_PANE);

        // Shop name
        ItemStack nameItem = createItem(
            org.bukkit.Material.NAME_TAG,
            plugin.getLanguageManager().get(player, "gui.shop-settings.name-name"),
            "§7Current: §f" + shop.getShopName(),
            "",
            plugin.getLanguageManager().get(player, "gui.shop-settings.name-click")
        );

        setItem(11, nameItem, e -> {
            playClickSound();
            // Handle shop name change
            player.closeInventory();
            plugin.getLanguageManager().send(player, "shop.shop-name-update-prompt");

            plugin.getChatInputManager().waitForInput(player, newName -> {
                // Length is checked here before the manager's own name rules. A name over 32
                // characters gets its own message and nothing is changed.
                if (newName.length() > 32) {
                    plugin.getLanguageManager().send(player, "shop.shop-name-too-long");
                    return;
                }

                // The same name checks as shop creation; the manager saves the new name.
                if (!plugin.getShopManager().updateShopName(player, shop.getId(), newName)) {
                    plugin.getLanguageManager().send(player, "shop.invalid-name");
                    return;
                }
                // Signs are updated only after the manager accepts the name, so they show the new
                // one.
                plugin.getChestShopListener().updateShopSigns(shop);
                plugin.getLanguageManager().send(player, "shop.shop-name-updated");

                // Reopen settings GUI
                new ShopSettingsGUI(player, plugin, shop).open();
            });
        });

        // Shop description
        String[] descLore = createDescriptionLore();
        // Two extra entries after the description lines hold a blank line and the click hint. For
        // example, two description lines give a four-entry lore array.
        String[] fullLore = new String[descLore.length + 2];
        System.arraycopy(descLore, 0, fullLore, 0, descLore.length);
        fullLore[descLore.length] = "";
        fullLore[descLore.length + 1] = plugin.getLanguageManager().get(player, "gui.shop-settings.desc-click");

        ItemStack descItem = createItem(
            org.bukkit.Material.WRITABLE_BOOK,
            plugin.getLanguageManager().get(player, "gui.shop-settings.desc-name"),
            fullLore
        );

        setItem(12, descItem, e -> {
            playClickSound();
            // Handle description change
            player.closeInventory();
            plugin.getLanguageManager().send(player, "shop.shop-description-update-prompt");

            plugin.getChatInputManager().waitForInput(player, newDesc -> {
                // The word none, in any letter case, clears the description and bypasses the
                // length limit. Any other text over 128 characters is refused and nothing is
                // saved.
                if (newDesc.equalsIgnoreCase("none")) {
                    newDesc = "";
                } else if (newDesc.length() > 128) {
                    plugin.getLanguageManager().send(player, "shop.description-too-long");
                    return;
                }

                shop.setDescription(newDesc);
                plugin.getShopDataManager().saveShop(shop);
                plugin.getLanguageManager().send(player, "shop.shop-description-updated");

                // Reopen settings GUI
                new ShopSettingsGUI(player, plugin, shop).open();
            });
        });

        // Shop status
        org.bukkit.Material statusMaterial = shop.isActive() ? org.bukkit.Material.LIME_DYE : org.bukkit.Material.GRAY_DYE;
        String statusName = shop.isActive() ?
            plugin.getLanguageManager().get(player, "gui.shop-settings.active-name") :
            plugin.getLanguageManager().get(player, "gui.shop-settings.inactive-name");
        String statusAction = shop.isActive() ?
            plugin.getLanguageManager().get(player, "gui.shop-settings.deactivate") :
            plugin.getLanguageManager().get(player, "gui.shop-settings.activate");

        ItemStack statusItem = createItem(
            statusMaterial,
            statusName,
            shop.isActive() ?
                plugin.getLanguageManager().get(player, "gui.shop-settings.open-status") :
                plugin.getLanguageManager().get(player, "gui.shop-settings.closed-status"),
            "",
            statusAction
        );

        setItem(13, statusItem, e -> {
            playClickSound();
            // Flips the active flag, saves it, and redraws the signs so they show the new state
            // before the panel refreshes.
            shop.setActive(!shop.isActive());
            plugin.getShopDataManager().saveShop(shop);
            plugin.getChestShopListener().updateShopSigns(shop);
            refresh();
        });

        // Collect earnings
        ItemStack collectItem = createItem(
            org.bukkit.Material.GOLD_INGOT,
            plugin.getLanguageManager().get(player, "gui.shop-settings.earnings-name"),
            "§7Available: §6" + plugin.getEconomyManager().formatMoney(shop.getTotalEarnings()),
            "",
            plugin.getLanguageManager().get(player, "gui.shop-settings.earnings-click")
        );

        setItem(14, collectItem, e -> {
            playClickSound();
            // Nothing is paid out when the stored total is zero or below.
            if (shop.getTotalEarnings() > 0) {
                plugin.getEconomyManager().depositPlayer(player, shop.getTotalEarnings());
                // The message reads getTotalEarnings before the total is reset. This call must
                // therefore stay ahead of setTotalEarnings(0), or the message would show zero.
                plugin.getLanguageManager().send(player, "ext.shop.earnings-collected-amount",
                    "amount", plugin.getEconomyManager().formatMoney(shop.getTotalEarnings()));
                shop.setTotalEarnings(0);
                plugin.getShopDataManager().saveShop(shop);
                refresh();
            } else {
                plugin.getLanguageManager().send(player, "shop.no-earnings");
            }
        });

        // Delete shop
        ItemStack deleteItem = createItem(
            org.bukkit.Material.BARRIER,
            plugin.getLanguageManager().get(player, "gui.shop-settings.delete-name"),
            plugin.getLanguageManager().get(player, "gui.shop-settings.delete-desc1"),
            plugin.getLanguageManager().get(player, "gui.shop-settings.delete-desc2"),
            "",
            plugin.getLanguageManager().get(player, "gui.shop-settings.delete-click")
        );

        setItem(15, deleteItem, e -> {
            // Only a shift plus right click deletes the shop; any other click on this item runs no
            // code.
            if (e.isShiftClick() && e.isRightClick()) {
                e.setCancelled(true);
                playClickSound();
                if (plugin.getShopManager().deleteShop(player, shop.getId())) {
                    plugin.getLanguageManager().send(player, "shop.deleted");
                    // Closing is handed to a scheduled task on the server thread instead of being
                    // done inside the click handler.
                    Bukkit.getScheduler().runTask(plugin, () -> player.closeInventory());
                } else {
                    plugin.getLanguageManager().send(player, "shop.deletion-failed");
                }
            }
        });

        // Advertisement
        ItemStack advertiseItem = createItem(
            org.bukkit.Material.BEACON,
            plugin.getLanguageManager().get(player, "gui.shop-settings.advertise-name"),
            plugin.getLanguageManager().get(player, "gui.shop-settings.advertise-desc1"),
            plugin.getLanguageManager().get(player, "gui.shop-settings.advertise-desc2"),
            "",
            "§7Cost: §a" + plugin.getEconomyManager().formatMoney(
                plugin.getConfig().getDouble("advertisements.cost", 5000)),
            "",
            plugin.getLanguageManager().get(player, "gui.shop-settings.advertise-click")
        );

        // The cost shown on this item comes from advertisements.cost in the config, with 5000 used
        // when that key is missing. The click itself only opens the advertisement screen.
        setItem(16, advertiseItem, e -> {
            playClickSound();
            navigateTo(new CreateAdvertisementGUI(player, plugin, shop));
        });

        // Back button
        ItemStack backItem = createItem(
            org.bukkit.Material.ARROW,
            plugin.getLanguageManager().get(player, "general.back"),
            plugin.getLanguageManager().get(player, "gui.shop-settings.back-desc")
        );

        setItem(22, backItem, e -> {
            playClickSound();
            navigateTo(new PlayerShopGUI(player, plugin, shop));
        });
    }

    /**
     * An empty description yields a single language line. Otherwise the lore is a Current: header
     * followed by the text in 30-character chunks, so 45 characters give chunks of 30 and 15.
     */
    private String[] createDescriptionLore() {
        List<String> lore = new ArrayList<>();
        if (shop.getDescription().isEmpty()) {
            lore.add(plugin.getLanguageManager().get(player, "gui.shop-settings.desc-no"));
        } else {
            lore.add("§7Current:");
            // Split into lines
            String[] lines = shop.getDescription().split("(?<=\\G.{30})");
            for (String line : lines) {
                lore.add("§f" + line.trim());
            }
        }
        return lore.toArray(new String[0]);
    }
}
