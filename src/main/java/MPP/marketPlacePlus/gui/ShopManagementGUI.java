package MPP.marketPlacePlus.gui;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.lang.LanguageManager;
import MPP.marketPlacePlus.models.PlayerShop;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Lists the viewing player's own shops, at most 14, each opening that shop's view.
 */
public class ShopManagementGUI extends BaseGUI {
    private final MarketPlacePlus plugin;

    public ShopManagementGUI(Player player, MarketPlacePlus plugin) {
        // Four rows: rows 1-2 hold shops and the back button sits in the bottom row.
        super(player, LanguageManager.color(
                MarketPlacePlus.getInstance().getLanguageManager().get(player, "gui.shop-management.title")), 4);
        this.plugin = plugin;
    }

    @Override
    public void setupGUI() {
        // Add border
        fillBorder(org.bukkit.Material.CYAN_STAINED_GLASS_PANE);

        List<PlayerShop> shops = plugin.getShopManager().getPlayerShops(player.getUniqueId());

        // Display existing shops
        for (int i = 0; i < Math.min(shops.size(), 14); i++) {
            PlayerShop shop = shops.get(i);

            // substring(0, 8) needs shop IDs of at least 8 characters.
            ItemStack shopItem = createItem(
                shop.isActive() ? org.bukkit.Material.LIME_WOOL : org.bukkit.Material.RED_WOOL,
                "§6" + shop.getShopName(),
                "§7Shop ID: " + shop.getId().substring(0, 8),
                "§7Earnings: §a" + plugin.getEconomyManager().formatMoney(shop.getTotalEarnings()),
                "§7Items: §b" + shop.getItems().size(),
                "",
                plugin.getLanguageManager().get(player, "general.click-to-manage")
            );

            // Skips the two border columns for each full row of 7. Index 0 goes to slot 10, 6 to
            // 16, 7 to 19 and 13 to 25.
            int slot = 10 + i + (i / 7) * 2;
            setItem(slot, shopItem, e -> {
                playClickSound();
                navigateTo(new PlayerShopGUI(player, plugin, shop));
            });
        }

        // Back button
        ItemStack backButton = createItem(
            org.bukkit.Material.ARROW,
            plugin.getLanguageManager().get(player, "general.back")
        );
        // Slot 31 is the bottom row's center. This back button only closes the inventory.
        setItem(31, backButton, e -> {
            playClickSound();
            player.closeInventory();
        });
    }
}
