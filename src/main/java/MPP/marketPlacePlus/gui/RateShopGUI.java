/*
 * Shows five star tiles for rating a shop and marks the player's earlier rating if there is one.
 * setupGUI reads that rating once from the shop data manager. Each star click checks the rate
 * permission, saves the rating and announces it. It pays the configured reward only when no rating
 * existed when the menu was built, then returns to PlayerShopGUI. An info book shows the shop's
 * average and total ratings, and a back button also returns to the shop.
 */
package MPP.marketPlacePlus.gui;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.lang.LanguageManager;
import MPP.marketPlacePlus.models.PlayerShop;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * GUI for rating shops (1-5 stars)
 */
public class RateShopGUI extends BaseGUI {
    private final MarketPlacePlus plugin;
    private final PlayerShop shop;

    public RateShopGUI(Player player, MarketPlacePlus plugin, PlayerShop shop) {
        // The {shop} placeholder is filled with the shop name before colour codes are applied.
        super(player, LanguageManager.color(MarketPlacePlus.getInstance().getLanguageManager().get(player, "gui.rate-shop.title").replace("{shop}", shop.getShopName())), 3);
        this.plugin = plugin;
        this.shop = shop;
    }

    @Override
    public void setupGUI() {
        // Fill borders with black panes
        fillBorder(Material.BLACK_STAINED_GLASS_PANE);

        // Check if player already rated
        Integer currentRating = plugin.getShopDataManager().getPlayerRating(shop.getId(), player.getUniqueId());

        // Display 5 star materials
        for (int i = 1; i <= 5; i++) {
            // Stars up to the saved rating are gold and the rest iron; for example, a rating of 3
            // gives gold for stars 1 to 3 and iron for 4 and 5.
            Material starMaterial = (currentRating != null && i <= currentRating) ? 
                Material.GOLD_BLOCK : Material.IRON_BLOCK;
            
            // Filled and empty stars always total five; for i = 2 this gives "★★☆☆☆".
            String starDisplay = "★".repeat(i) + "☆".repeat(5 - i);
            
            ItemStack star = createItem(starMaterial, "§6" + starDisplay + " §7(" + i + "/5)",
                plugin.getLanguageManager().get(player, "gui.rate-shop.click-rate"),
                "",
                (currentRating != null && i == currentRating) ? 
                    plugin.getLanguageManager().get(player, "gui.rate-shop.current-rating") : 
                    plugin.getLanguageManager().get(player, "gui.rate-shop.click-select")
            );

            final int rating = i;
            // Stars 1 to 5 go into slots 11 to 15; rating is copied to a final local so each
            // lambda keeps its own value.
            setItem(10 + i, star, e -> {
                if (!player.hasPermission("marketplaceplus.shop.rate")) {
                    playErrorSound();
                    plugin.getLanguageManager().send(player, "shop.no-permission-rate");
                    return;
                }

                playClickSound();

                // Save rating
                plugin.getShopDataManager().saveRating(shop.getId(), player.getUniqueId(), rating);

                plugin.getLanguageManager().send(player, "ext.shop.rated-stars", "shop", shop.getShopName(), "rating", rating);

                // Reward player for rating (first time only)
                if (currentRating == null) {
                    // Defaults to 100.0; a value of 0 or below turns the reward off.
                    double reward = plugin.getConfig().getDouble("player-shops.rating-reward", 100.0);
                    if (reward > 0) {
                        plugin.getEconomyManager().depositPlayer(player, reward);
                        plugin.getLanguageManager().send(player, "ext.shop.rating-earned", "amount", plugin.getEconomyManager().formatMoney(reward));
                    }
                }

                // Return to shop
                navigateTo(new PlayerShopGUI(player, plugin, shop));
            });
        }

        // Info item showing shop stats
        ItemStack info = createItem(Material.BOOK, plugin.getLanguageManager().get(player, "gui.rate-shop.info-name"),
            "§7Average Rating: §6" + String.format("%.1f", shop.getAverageRating()) + " stars",
            "§7Total Ratings: §b" + shop.getTotalRatings(),
            "",
            plugin.getLanguageManager().get(player, "gui.rate-shop.info-line1"),
            plugin.getLanguageManager().get(player, "gui.rate-shop.info-line2")
        );
        // The average is formatted to one decimal place; for example, 4.26 is shown as 4.3.
        setItem(4, info, null);

        // Back button
        ItemStack back = createItem(Material.ARROW, plugin.getLanguageManager().get(player, "general.back"), "§7Return to shop");
        setItem(22, back, e -> {
            playClickSound();
            navigateTo(new PlayerShopGUI(player, plugin, shop));
        });
    }
}
