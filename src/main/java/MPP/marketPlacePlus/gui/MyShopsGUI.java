/*
 * Shows a four-row menu of the player's own shops, with a creation button while they are under the
 * configured limit, an info book and a back button. setupGUI reads the shop list once from the
 * shop manager and the limit once from config. Left-clicking a shop tile opens PlayerShopGUI and
 * right-clicking opens ShopSettingsGUI. The creation button closes the menu and chains two chat
 * prompts, name first and then description, before calling createShop and reopening a fresh copy
 * of this menu on success. createShopItem builds each shop tile from its status, item count,
 * creation date, visits and earnings.
 */
package MPP.marketPlacePlus.gui;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.lang.LanguageManager;
import MPP.marketPlacePlus.models.PlayerShop;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * GUI for players to manage their own shops
 */
public class MyShopsGUI extends BaseGUI {
    private final MarketPlacePlus plugin;
    /**
     * Month/day/year pattern used only for the creation-date line in each shop tile.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    public MyShopsGUI(Player player, MarketPlacePlus plugin) {
        // The title is looked up in the player's language through the static plugin instance, then
        // colour codes are applied.
        super(player, LanguageManager.color(MarketPlacePlus.getInstance().getLanguageManager().get(player, "gui.my-shops.title")), 4);
        this.plugin = plugin;
    }

    @Override
    public void setupGUI() {
        // Fill borders
        fillBorder(Material.BROWN_STAINED_GLASS_PANE);
        
        // Get player's shops
        List<PlayerShop> myShops = plugin.getShopManager().getPlayerShops(player.getUniqueId());
        // Falls back to 1 when the key is missing; the same value feeds the create-button
        // condition, its remaining count and the info book's maximum.
        int maxShops = plugin.getConfig().getInt("player-shops.max-shops-per-player", 1);
        
        // Display player's shops
        if (!myShops.isEmpty()) {
            // Tiles start at 10 and step by 2, so at most four shops are shown even when maxShops
            // is higher; a fifth would reach 18 and stop the loop.
            int slot = 10;
            for (PlayerShop shop : myShops) {
                if (slot > 16) break; // Only slots 10, 12, 14 and 16 are used
                
                ItemStack shopItem = createShopItem(shop);
                // The lambda captures this iteration's shop, so each tile opens the menus for its
                // own shop.
                setItem(slot, shopItem, e -> {
                    if (e.isLeftClick()) {
                        playClickSound();
                        navigateTo(new PlayerShopGUI(player, plugin, shop));
                    } else if (e.isRightClick()) {
                        // Shop settings
                        playClickSound();
                        navigateTo(new ShopSettingsGUI(player, plugin, shop));
                    }
                });
                
                slot += 2;
            }
        } else {
            // No shops message
            ItemStack noShops = createItem(Material.BARRIER, plugin.getLanguageManager().get(player, "gui.my-shops.none-name"),
                plugin.getLanguageManager().get(player, "gui.my-shops.none-desc1"),
                "",
                plugin.getLanguageManager().get(player, "gui.my-shops.none-desc2"));
            // The placeholder takes the centre slot and has no click action.
            setItem(13, noShops, null);
        }
        
        // Create shop button (only if can create more)
        if (myShops.size() < maxShops) {
            // Defaults to 1000.0 and is only formatted into the lore here.
            double creationCost = plugin.getConfig().getDouble("player-shops.shop-creation-cost", 1000.0);
            
            // The available count is the limit minus owned shops; for example, a limit of 3 with 1
            // shop shows 2.
            ItemStack createShop = createItem(Material.EMERALD, plugin.getLanguageManager().get(player, "gui.my-shops.create-name"),
                plugin.getLanguageManager().get(player, "gui.my-shops.create-cost", "amount", plugin.getEconomyManager().formatMoney(creationCost)),
                "",
                plugin.getLanguageManager().get(player, "gui.my-shops.create-available", "count", maxShops - myShops.size()),
                "",
                plugin.getLanguageManager().get(player, "gui.my-shops.create-click"));
            
            setItem(22, createShop, e -> {
                playClickSound();
                // The menu is closed so the player can type the answers in chat.
                player.closeInventory();
                
                // Start shop creation process
                plugin.getLanguageManager().send(player, "shop.shop-name-prompt");
                // The description prompt is registered only inside this callback, so it is asked
                // only after a valid name.
                plugin.getChatInputManager().waitForInput(player, shopName -> {
                    // A name over 32 characters ends the whole flow, and the player has to click
                    // the create button again.
                    if (shopName.length() > 32) {
                        plugin.getLanguageManager().send(player, "shop.shop-name-too-long");
                        return;
                    }
                    
                    plugin.getLanguageManager().send(player, "shop.description-prompt");
                    plugin.getChatInputManager().waitForInput(player, description -> {
                        // "none" in any letter case gives an empty description, and createShopItem
                        // then leaves the description lines out.
                        if (description.equalsIgnoreCase("none")) {
                            description = "";
                        } else if (description.length() > 128) {
                            plugin.getLanguageManager().send(player, "shop.description-too-long");
                            return;
                        }
                        
                        // Create shop
                        if (plugin.getShopManager().createShop(player, shopName, description)) {
                            // A new instance is opened so the shop list, the counts and the create
                            // button reflect the new shop.
                            new MyShopsGUI(player, plugin).open();
                        } else {
                            plugin.getLanguageManager().send(player, "shop.creation-failed");
                        }
                    });
                });
            });
        }
        
        // Info item
        ItemStack info = createItem(Material.BOOK, plugin.getLanguageManager().get(player, "gui.my-shops.info-name"),
            plugin.getLanguageManager().get(player, "gui.my-shops.info-owned", "count", myShops.size(), "max", maxShops),
            "",
            plugin.getLanguageManager().get(player, "gui.my-shops.left-manage"),
            plugin.getLanguageManager().get(player, "gui.my-shops.right-settings"));
        setItem(30, info, null);
        
        // Back button
        ItemStack back = createItem(Material.ARROW, plugin.getLanguageManager().get(player, "general.back"),
            plugin.getLanguageManager().get(player, "gui.my-shops.back-desc"));
        // Back returns to the shop browser.
        setItem(31, back, e -> {
            playClickSound();
            navigateTo(new ShopBrowserGUI(player, plugin));
        });
    }
    
    /**
     * Create shop info item
     */
    private ItemStack createShopItem(PlayerShop shop) {
        // Active shops show lime glass and inactive shops show red glass.
        Material material = shop.isActive() ? Material.LIME_STAINED_GLASS : Material.RED_STAINED_GLASS;
        
        String status = shop.isActive() ? plugin.getLanguageManager().get(player, "gui.my-shops.status-active") : plugin.getLanguageManager().get(player, "gui.my-shops.status-inactive");
        
        List<String> lore = new ArrayList<>();
        lore.add(plugin.getLanguageManager().get(player, "gui.my-shops.status", "value", status));
        lore.add(plugin.getLanguageManager().get(player, "gui.my-shops.items", "count", shop.getItems().size()));
        lore.add(plugin.getLanguageManager().get(player, "gui.my-shops.created", "date", shop.getCreatedTime().format(DATE_FORMAT)));
        lore.add(plugin.getLanguageManager().get(player, "gui.my-shops.visits", "count", shop.getVisitCount()));
        lore.add(plugin.getLanguageManager().get(player, "gui.my-shops.earnings", "amount", plugin.getEconomyManager().formatMoney(shop.getTotalEarnings())));
        lore.add("");
        // Shops with an empty description, such as one entered as "none", skip both the
        // description line and its spacer.
        if (!shop.getDescription().isEmpty()) {
            lore.add(plugin.getLanguageManager().get(player, "gui.my-shops.description", "desc", shop.getDescription()));
            lore.add("");
        }
        lore.add(plugin.getLanguageManager().get(player, "gui.my-shops.left-manage-items"));
        lore.add(plugin.getLanguageManager().get(player, "gui.my-shops.right-settings2"));
        
        // The name gets the gold colour prefix; the lore list is turned into the varargs array
        // that createItem takes.
        return createItem(material, "§6" + shop.getShopName(), lore.toArray(new String[0]));
    }
}
