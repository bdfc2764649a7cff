/*
 * Shows a three-row summary of one shop: its total earnings, the number of entries in its item
 * list, and its creation time. Each of these sits on an item with no click action, and a back
 * arrow returns to that shop's own view.
 */
package MPP.marketPlacePlus.gui;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.lang.LanguageManager;
import MPP.marketPlacePlus.models.PlayerShop;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ShopStatsGUI extends BaseGUI {
    private final MarketPlacePlus plugin;
    private final PlayerShop shop;

    public ShopStatsGUI(Player player, MarketPlacePlus plugin, PlayerShop shop) {
        super(player, LanguageManager.color(
                MarketPlacePlus.getInstance().getLanguageManager().get(player, "gui.shop-stats.title")), 3);
        this.plugin = plugin;
        this.shop = shop;
    }

    @Override
    public void setupGUI() {
        fillBorder(org.bukkit.Material.LIGHT_BLUE_STAINED_GLASS_PANE);

        ItemStack earnings = createItem(
            org.bukkit.Material.GOLD_BLOCK,
            plugin.getLanguageManager().get(player, "gui.shop-stats.earnings-name"),
            "§e" + plugin.getEconomyManager().formatMoney(shop.getTotalEarnings())
        );
        setItem(11, earnings, null);

        ItemStack items = createItem(
            org.bukkit.Material.CHEST,
            plugin.getLanguageManager().get(player, "gui.shop-stats.items-name"),
            "§7" + shop.getItems().size() + " different items"
        );
        setItem(13, items, null);

        // The creation time uses its plain toString form rather than the browser's month/day/year
        // format.
        ItemStack created = createItem(
            org.bukkit.Material.CLOCK,
            plugin.getLanguageManager().get(player, "gui.shop-stats.created-name"),
            "§7" + shop.getCreatedTime().toString()
        );
        setItem(15, created, null);

        ItemStack backButton = createItem(
            org.bukkit.Material.ARROW,
            plugin.getLanguageManager().get(player, "gui.shop-stats.back-name")
        );
        setItem(22, backButton, e -> {
            playClickSound();
            navigateTo(new PlayerShopGUI(player, plugin, shop));
        });
    }
}
