/*
 * Builds a four-row menu where a player buys a timed chat advertisement for their shop. The config
 * cost, duration and cooldown, plus the advertisement manager's cooldown check, are read once per
 * `setupGUI` call and captured by the click handlers. If the player may advertise, clicking the
 * emerald block checks permission and balance, closes the menu and hands the next chat line to
 * `AdvertisementManager.createAdvertisement`. Otherwise a redstone block shows the remaining
 * cooldown. A back arrow returns to the shop's `ShopSettingsGUI`.
 */
package MPP.marketPlacePlus.gui;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.lang.LanguageManager;
import MPP.marketPlacePlus.models.PlayerShop;

import java.time.Duration;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * GUI for creating shop advertisements
 */
public class CreateAdvertisementGUI extends BaseGUI {
    
    private final MarketPlacePlus plugin;
    private final PlayerShop shop;
    
    /**
     * The title comes from the player's language entry with `{shop}` replaced by the shop name, so
     * the menu title differs per shop.
     */
    public CreateAdvertisementGUI(Player player, MarketPlacePlus plugin, PlayerShop shop) {
        super(player, LanguageManager.color(
            MarketPlacePlus.getInstance().getLanguageManager()
                .get(player, "gui.ad.title")
                .replace("{shop}", shop.getShopName())), 4);
        this.plugin = plugin;
        this.shop = shop;
    }
    
    @Override
    public void setupGUI() {
        // Fill border
        fillBorder(Material.YELLOW_STAINED_GLASS_PANE);
        
        // These values are read again on every `setupGUI` call, so config edits show up on the
        // next redraw. The click handler below uses the captured copies, not fresh reads.
        double cost = plugin.getConfig().getDouble("advertisements.cost", 5000.0);
        int durationHours = plugin.getConfig().getInt("advertisements.duration-hours", 1);
        int cooldownHours = plugin.getConfig().getInt("advertisements.cooldown-hours", 24);
        
        // Check if player can advertise
        boolean canAdvertise = plugin.getAdvertisementManager().canAdvertise(player);
        // The remaining wait in milliseconds is only used when `canAdvertise` is false, where it
        // feeds the hours/minutes display.
        long cooldownMillis = plugin.getAdvertisementManager().getTimeUntilNextAd(player);
        
        // Information item
        ItemStack info = createItem(Material.PAPER,
            plugin.getLanguageManager().get(player, "gui.ad.info-name"),
            "§7Cost: §a" + plugin.getEconomyManager().formatMoney(cost),
            "§7Duration: §b" + durationHours + " hour(s)",
            "§7Cooldown: §c" + cooldownHours + " hour(s)",
            "",
            plugin.getLanguageManager().get(player, "gui.ad.info-desc1"),
            plugin.getLanguageManager().get(player, "gui.ad.info-desc2")
        );
        setItem(10, info, null);
        
        // Create advertisement button
        if (canAdvertise) {
            ItemStack create = createItem(Material.EMERALD_BLOCK,
                plugin.getLanguageManager().get(player, "gui.ad.create-name"),
                plugin.getLanguageManager().get(player, "gui.ad.create-desc1"),
                "§7your shop: §e" + shop.getShopName(),
                "",
                "§7Cost: §a" + plugin.getEconomyManager().formatMoney(cost),
                "",
                plugin.getLanguageManager().get(player, "gui.ad.create-click")
            );
            // The permission check runs only on click, so players without
            // `marketplaceplus.shop.advertise` still see the button but get the error sound and
            // message.
            setItem(13, create, e -> {
                if (!player.hasPermission("marketplaceplus.shop.advertise")) {
                    playErrorSound();
                    plugin.getLanguageManager().send(player, "advertisement.no-permission");
                    return;
                }
                playClickSound();
                
                // Check balance
                if (!plugin.getEconomyManager().hasBalance(player, cost)) {
                    plugin.getLanguageManager().send(player, "ext.ad.cost-required-amount",
                        "amount", plugin.getEconomyManager().formatMoney(cost));
                    player.closeInventory();
                    return;
                }
                
                // Close GUI and start input
                player.closeInventory();
                plugin.getLanguageManager().send(player, "advertisement.enter-message");
                plugin.getLanguageManager().send(player, "advertisement.message-rules");
                // The inventory is closed first so the player can type in chat. The callback runs
                // with the next message, and no menu is reopened on either outcome.
                plugin.getChatInputManager().waitForInput(player, message -> {
                    // Validate message length
                    if (message.length() > 128) {
                        plugin.getLanguageManager().send(player, "advertisement.message-too-long");
                        return;
                    }
                    
                    // Create advertisement
                    if (plugin.getAdvertisementManager().createAdvertisement(player, shop, message)) {
                        plugin.getLanguageManager().send(player, "advertisement.created");
                        plugin.getLanguageManager().send(player, "ext.ad.duration-info",
                            "hours", durationHours);
                    } else {
                        plugin.getLanguageManager().send(player, "advertisement.create-failed");
                    }
                });
            });
        } else {
            // Show cooldown
            Duration cooldown = Duration.ofMillis(cooldownMillis);
            // `toHours` gives whole hours and `toMinutes % 60` the leftover minutes. For example,
            // 5,400,000 ms gives 1h 30m and 90,000,000 ms gives 25h 0m. Seconds are dropped, so
            // 59,000 ms shows as 0h 0m.
            long hours = cooldown.toHours();
            long minutes = cooldown.toMinutes() % 60;
            
            ItemStack onCooldown = createItem(Material.REDSTONE_BLOCK,
                plugin.getLanguageManager().get(player, "gui.ad.on-cooldown-name"),
                plugin.getLanguageManager().get(player, "gui.ad.on-cooldown-desc1"),
                plugin.getLanguageManager().get(player, "gui.ad.on-cooldown-desc2"),
                "",
                plugin.getLanguageManager().get(player, "gui.ad.time-remaining"),
                "§c" + hours + "h " + minutes + "m",
                "",
                plugin.getLanguageManager().get(player, "gui.ad.come-back")
            );
            setItem(13, onCooldown, null);
        }
        
        // Preview
        ItemStack preview = createItem(Material.WRITABLE_BOOK,
            plugin.getLanguageManager().get(player, "gui.ad.preview-name"),
            plugin.getLanguageManager().get(player, "gui.ad.preview-desc"),
            "",
            LanguageManager.color(plugin.getConfig().getString("advertisements.broadcast-prefix", "§6[AD]")) + " §e" + 
            shop.getShopName() + " §7- §f<your message>"
        );
        setItem(16, preview, null);
        
        // Back button
        ItemStack back = createItem(Material.ARROW,
            plugin.getLanguageManager().get(player, "general.back"));
        // Going back builds a new `ShopSettingsGUI` for the same shop rather than reopening a
        // stored one.
        setItem(31, back, e -> {
            playClickSound();
            navigateTo(new ShopSettingsGUI(player, plugin, shop));
        });
    }
}
