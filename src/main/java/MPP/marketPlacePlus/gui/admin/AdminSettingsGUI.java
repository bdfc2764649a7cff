/*
 * Builds the admin settings screens as chest inventories, one screen per SettingsCategory. The
 * MAIN screen links to the five category screens and reloads the plugin, and each category screen
 * binds slots to keys in the plugin config. Clicks on toggle, number and text slots write the key,
 * save the config at once, then either refresh the open screen or, after a chat prompt, open a new
 * AdminSettingsGUI for the same category. Every item's "Current" lore is read from the config when
 * the screen is built, so the screen must be rebuilt to show a change.
 */
package MPP.marketPlacePlus.gui.admin;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.gui.BaseGUI;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * One instance draws exactly one category. Moving between categories always builds a new instance
 * rather than changing this one.
 */
public class AdminSettingsGUI extends BaseGUI {

    /**
     * Gives access to the config and language manager, and is handed on to every screen this one
     * opens.
     */
    private final MarketPlacePlus plugin;
    /**
     * Fixed for the life of the screen; it picks which setup method setupGUI runs and where the
     * back button leads.
     */
    private final SettingsCategory category;

    /**
     * MAIN is the hub, and each other constant maps to one setup method in setupCategorySettings.
     */
    public enum SettingsCategory {
        MAIN, MARKETPLACE, SHOPS, SECURITY, DISCORD, ADVERTISEMENTS
    }

    /**
     * The title is built from the parameter through a static helper because the super call must
     * run before the fields are assigned.
     */
    public AdminSettingsGUI(MarketPlacePlus plugin, Player player, SettingsCategory category) {
        super(player, "§c§lAdmin Settings - " + getCategoryName(category), 6);
        this.plugin = plugin;
        this.category = category;
    }

    /**
     * Static so it can run inside the super call. The default branch is not reached by any of the
     * six declared constants.
     */
    private static String getCategoryName(SettingsCategory category) {
        switch (category) {
            case MAIN:
                return "Main Menu";
            case MARKETPLACE:
                return "Marketplace";
            case SHOPS:
                return "Player Shops";
            case SECURITY:
                return "Security";
            case DISCORD:
                return "Discord";
            case ADVERTISEMENTS:
                return "Advertisements";
            default:
                return "Settings";
        }
    }

    /**
     * The border is filled before anything else, so the content items and the back button placed
     * afterwards are not covered by the fill.
     */
    @Override
    public void setupGUI() {
        // Fill border
        fillBorder(Material.RED_STAINED_GLASS_PANE);

        // MAIN gets the menu of category buttons, and every other category gets its own settings
        // layout.
        if (category == SettingsCategory.MAIN) {
            setupMainMenu();
        } else {
            setupCategorySettings();
        }

        // Back button
        ItemStack backButton = createItem(
                Material.BARRIER,
                "§cBack",
                category == SettingsCategory.MAIN ? "§7Return to Admin Panel" : "§7Return to Settings Menu"
        );
        // Back is two levels: a category screen returns to the MAIN settings menu, and the MAIN
        // menu returns to AdminPanelGUI.
        setItem(49, backButton, e -> {
            if (category == SettingsCategory.MAIN) {
                navigateTo(new AdminPanelGUI(plugin, player));
            } else {
                navigateTo(new AdminSettingsGUI(plugin, player, SettingsCategory.MAIN));
            }
        });
    }

    /**
     * Lays out five category buttons in slots 11, 13, 15, 29 and 31, plus a reload button at 33.
     * The Discord and advertisement buttons show an Enabled or Disabled line read when the menu is
     * built.
     */
    private void setupMainMenu() {
        // Marketplace settings
        ItemStack marketplaceItem = createItem(
                Material.GOLD_INGOT,
                "§6§lMarketplace Settings",
                "§7Configure auction house settings:",
                "§7• Max listings per player",
                "§7• Listing fees and duration",
                "§7• Price limits",
                "§7• Auction settings",
                "",
                "§eClick to manage"
        );
        // Each category button opens a fresh AdminSettingsGUI, so the target screen reads current
        // config values when it is built.
        setItem(11, marketplaceItem, e -> navigateTo(new AdminSettingsGUI(plugin, player, SettingsCategory.MARKETPLACE)));

        // Player shops settings
        ItemStack shopsItem = createItem(
                Material.CHEST,
                "§b§lPlayer Shop Settings",
                "§7Configure player shops:",
                "§7• Max shops per player",
                "§7• Shop creation costs",
                "§7• Tax rates",
                "§7• Offline earnings",
                "",
                "§eClick to manage"
        );
        setItem(13, shopsItem, e -> navigateTo(new AdminSettingsGUI(plugin, player, SettingsCategory.SHOPS)));

        // Security settings
        ItemStack securityItem = createItem(
                Material.SHIELD,
                "§c§lSecurity Settings",
                "§7Configure protection features:",
                "§7• Anti-scam measures",
                "§7• Item verification",
                "§7• Transaction logging",
                "§7• Trade settings",
                "",
                "§eClick to manage"
        );
        setItem(15, securityItem, e -> navigateTo(new AdminSettingsGUI(plugin, player, SettingsCategory.SECURITY)));

        // Discord settings
        ItemStack discordItem = createItem(
                Material.BOOK,
                "§9§lDiscord Integration",
                "§7Configure Discord webhooks:",
                "§7• Enable/disable notifications",
                "§7• Webhook settings",
                "§7• Notification types",
                "",
                plugin.getConfig().getBoolean("discord.enabled") ? "§aEnabled" : "§cDisabled",
                "",
                "§eClick to manage"
        );
        // The Discord status line above reads discord.enabled with no default, so a missing key
        // shows as Disabled, since Bukkit's getBoolean returns false for an absent path.
        setItem(29, discordItem, e -> navigateTo(new AdminSettingsGUI(plugin, player, SettingsCategory.DISCORD)));

        // Advertisement settings
        ItemStack adsItem = createItem(
                Material.PAPER,
                "§e§lAdvertisement Settings",
                "§7Configure the ad system:",
                "§7• Enable/disable ads",
                "§7• Ad costs and duration",
                "§7• Broadcast settings",
                "",
                plugin.getConfig().getBoolean("advertisements.enabled") ? "§aEnabled" : "§cDisabled",
                "",
                "§eClick to manage"
        );
        setItem(31, adsItem, e -> navigateTo(new AdminSettingsGUI(plugin, player, SettingsCategory.ADVERTISEMENTS)));

        // Reload config
        ItemStack reloadItem = createItem(
                Material.EMERALD,
                "§a§lReload Configuration",
                "§7Reload all config files",
                "",
                "§c§lWarning: §7Some changes may",
                "§7require a server restart",
                "",
                "§eClick to reload"
        );
        // Reloads first and only then redraws. The redraw then rebuilds the Enabled or Disabled
        // lines from the reloaded config.
        setItem(33, reloadItem, e -> {
            plugin.reload();

plugin.getLanguageManager().send(player, "ext.admin2.config-reloaded");
            playSuccessSound();
            // Redraws this same MAIN screen in place instead of opening a new one.
            refresh();
        });
    }

    /**
     * There is no MAIN case because setupGUI only calls this for non-MAIN categories.
     */
    private void setupCategorySettings() {
        switch (category) {
            case MARKETPLACE:
                setupMarketplaceSettings();
                break;
            case SHOPS:
                setupShopSettings();
                break;
            case SECURITY:
                setupSecuritySettings();
                break;
            case DISCORD:
                setupDiscordSettings();
                break;
            case ADVERTISEMENTS:
                setupAdvertisementSettings();
                break;
        }
    }

    /**
     * The first row holds the listing limits in slots 10 to 15, and the second row holds the
     * auction limits in slots 19 to 22. The enable toggle sits at slot 31. The defaults here only
     * affect what is displayed; a click on a number slot reads the key with no default and leaves
     * a missing key unchanged. Example: listing-fee-percentage is a decimal key stepped by 0.5
     * with a floor of 0, so 5.0 becomes 4.5 on a right-click. min-price steps by 10 with a floor
     * of 0.01, so 1.0 drops to 0.01.
     */
    private void setupMarketplaceSettings() {
        // Max listings per player
        setNumberSetting(10, Material.CHEST,
                "§6Max Listings Per Player",
                "auction-house.max-listings-per-player",
                "§7Current: §e" + plugin.getConfig().getInt("auction-house.max-listings-per-player", 10),
                "§7Maximum items each player can list");

        // Listing duration
        setNumberSetting(11, Material.CLOCK,
                "§6Listing Duration",
                "auction-house.listing-duration-hours",
                "§7Current: §e" + plugin.getConfig().getInt("auction-house.listing-duration-hours", 48) + " hours",
                "§7How long listings stay active");

        // Listing fee
        setNumberSetting(12, Material.GOLD_NUGGET,
                "§6Listing Fee Percentage",
                "auction-house.listing-fee-percentage",
                "§7Current: §e" + String.format("%.1f", plugin.getConfig().getDouble("auction-house.listing-fee-percentage", 5.0)) + "%",
                "§7Tax on creating listings");

        // Min price
        setNumberSetting(13, Material.IRON_NUGGET,
                "§6Minimum Price",
                "auction-house.min-price",
                "§7Current: §e$" + String.format("%.2f", plugin.getConfig().getDouble("auction-house.min-price", 1.0)),
                "§7Lowest allowed listing price");

        // Max price
        setNumberSetting(14, Material.DIAMOND,
                "§6Maximum Price",
                "auction-house.max-price",
                "§7Current: §e$" + String.format("%.2f", plugin.getConfig().getDouble("auction-house.max-price", 1000000.0)),
                "§7Highest allowed listing price");

        // Expired items claim days
        setNumberSetting(15, Material.ENDER_CHEST,
                "§6Expired Items Claim Days",
                "auction-house.expired-items-claim-days",
                "§7Current: §e" + plugin.getConfig().getInt("auction-house.expired-items-claim-days", 7) + " days",
                "§7Days before expired items vanish");

        // Auction settings
        setNumberSetting(19, Material.GOLD_INGOT,
                "§6Min Starting Bid",
                "auction-house.auctions.min-starting-bid",
                "§7Current: §e$" + String.format("%.2f", plugin.getConfig().getDouble("auction-house.auctions.min-starting-bid", 100.0)),
                "§7Minimum auction starting price");

        // The key contains "bid", so it is a decimal key. Its path also matches "max-starting-bid"
        // in getDoubleIncrement, so a left-click adds 1000, taking 100000.0 to 101000.0.
        setNumberSetting(20, Material.GOLD_BLOCK,
                "§6Max Starting Bid",
                "auction-house.auctions.max-starting-bid",
                "§7Current: §e$" + String.format("%.2f", plugin.getConfig().getDouble("auction-house.auctions.max-starting-bid", 100000.0)),
                "§7Maximum auction starting price");

        // "min-bid-increment" misses the earlier getDoubleIncrement checks and matches
        // "increment", so it steps by 5: 10.0 becomes 15.0 or 5.0.
        setNumberSetting(21, Material.EMERALD,
                "§6Min Bid Increment",
                "auction-house.auctions.min-bid-increment",
                "§7Current: §e$" + String.format("%.2f", plugin.getConfig().getDouble("auction-house.auctions.min-bid-increment", 10.0)),
                "§7Minimum bid increase amount");

        // This whole-number key matches "hours" in getIncrement, so it steps by 1, and a
        // right-click never takes it below 1.
        setNumberSetting(22, Material.CLOCK,
                "§6Max Auction Duration",
                "auction-house.auctions.max-duration-hours",
                "§7Current: §e" + plugin.getConfig().getInt("auction-house.auctions.max-duration-hours", 72) + " hours",
                "§7Maximum auction time limit");

        // Marketplace toggle
        setToggleSetting(31, Material.LEVER,
                "§6Marketplace Enabled",
                "auction-house.enabled",
                plugin.getConfig().getBoolean("auction-house.enabled", true),
                "§7Enable or disable the marketplace");
    }

    /**
     * max-shops-per-player and max-items-per-shop step by 1. shop-creation-cost is a decimal key
     * stepped by 100, and shop-tax-percentage steps by 0.5. The per-star bonus at slot 25 is a
     * decimal key only through "per-star"; it matches no named step in getDoubleIncrement, so it
     * moves by 1.0. Because its path lacks "percentage", its floor is 0.01 rather than 0, even
     * though the lore shows a percent.
     */
    private void setupShopSettings() {
        // Max shops per player
        setNumberSetting(10, Material.CHEST,
                "§bMax Shops Per Player",
                "player-shops.max-shops-per-player",
                "§7Current: §e" + plugin.getConfig().getInt("player-shops.max-shops-per-player", 3),
                "§7Maximum shops each player can own");

        // Max items per shop
        setNumberSetting(11, Material.HOPPER,
                "§bMax Items Per Shop",
                "player-shops.max-items-per-shop",
                "§7Current: §e" + plugin.getConfig().getInt("player-shops.max-items-per-shop", 27),
                "§7Items limit per shop");

        // Shop creation cost
        setNumberSetting(12, Material.GOLD_INGOT,
                "§bShop Creation Cost",
                "player-shops.shop-creation-cost",
                "§7Current: §e$" + String.format("%.2f", plugin.getConfig().getDouble("player-shops.shop-creation-cost", 5000.0)),
                "§7One-time fee to create a shop");

        // Shop tax
        setNumberSetting(13, Material.GOLD_NUGGET,
                "§bShop Tax Percentage",
                "player-shops.shop-tax-percentage",
                "§7Current: §e" + String.format("%.1f", plugin.getConfig().getDouble("player-shops.shop-tax-percentage", 2.0)) + "%",
                "§7Tax on all shop sales");

        // Toggle settings
        setToggleSetting(21, Material.LEVER,
                "§bPlayer Shops Enabled",
                "player-shops.enabled",
                plugin.getConfig().getBoolean("player-shops.enabled", true),
                "§7Enable or disable player shops");

        // The displayed state uses default true; the click reads the key with no default, as every
        // toggle does.
        setToggleSetting(23, Material.RED_BED,
                "§bOffline Earnings",
                "player-shops.offline-earnings",
                plugin.getConfig().getBoolean("player-shops.offline-earnings", true),
                "§7Allow shops to earn while offline");

        // The rating-bonus toggle and the per-star value at slot 25 are separate keys under
        // player-shops.rating-bonus, and each is saved independently.
        setToggleSetting(24, Material.NETHER_STAR,
                "§bRating Bonus",
                "player-shops.rating-bonus.enabled",
                plugin.getConfig().getBoolean("player-shops.rating-bonus.enabled", true),
                "§7Enable earnings bonus based on shop rating");

        // Rating bonus per star
        setNumberSetting(25, Material.GOLD_NUGGET,
                "§bBonus Per Star",
                "player-shops.rating-bonus.per-star",
                "§7Current: §e" + String.format("%.1f", plugin.getConfig().getDouble("player-shops.rating-bonus.per-star", 2.0)) + "%",
                "§7Extra earnings percentage per star rating");
    }

    /**
     * Five protection toggles fill slots 10 to 14, and the trade settings sit at 19 to 23. The
     * trade distance is the one number key allowed to go to -1. The lore marks -1 as unlimited,
     * and both the stepping path and the typed-input path accept it.
     */
    private void setupSecuritySettings() {
        // Anti-scam settings
        setToggleSetting(10, Material.BARRIER,
                "§cPrevent Renamed Scams",
                "protection.prevent-renamed-scams",
                plugin.getConfig().getBoolean("protection.prevent-renamed-scams", true),
                "§7Block fake named items");

        setToggleSetting(11, Material.ENCHANTING_TABLE,
                "§cVerify Enchantments",
                "protection.verify-enchantments",
                plugin.getConfig().getBoolean("protection.verify-enchantments", true),
                "§7Check enchants are legitimate");

        setToggleSetting(12, Material.NETHER_STAR,
                "§cCheck NBT Data",
                "protection.check-nbt-data",
                plugin.getConfig().getBoolean("protection.check-nbt-data", true),
                "§7Deep item verification");

        setToggleSetting(13, Material.BOOK,
                "§cLog All Transactions",
                "protection.log-all-transactions",
                plugin.getConfig().getBoolean("protection.log-all-transactions", true),
                "§7Keep detailed transaction logs");

        setToggleSetting(14, Material.TOTEM_OF_UNDYING,
                "§cDuplicate UUID Detection",
                "protection.duplicate-uuid-detection",
                plugin.getConfig().getBoolean("protection.duplicate-uuid-detection", true),
                "§7Block items with duplicate UUIDs",
                "§7Prevents duplication exploits");

        // Trade settings
        setNumberSetting(19, Material.COMPASS,
                "§cMax Trade Distance",
                "trade.max-trade-distance",
                "§7Current: §e" + plugin.getConfig().getInt("trade.max-trade-distance", 10) + " blocks",
                "§7Maximum distance for trading",
                "§7Set to -1 for unlimited");

        // "confirmation-timeout-seconds" matches "seconds" in getIncrement, so it steps by 5 with
        // a floor of 1. For example, 30 becomes 35 on a left-click, and 5 becomes max(1, 0) = 1 on
        // a right-click.
        setNumberSetting(20, Material.CLOCK,
                "§cTrade Timeout",
                "trade.confirmation-timeout-seconds",
                "§7Current: §e" + plugin.getConfig().getInt("trade.confirmation-timeout-seconds", 30) + " seconds",
                "§7Time to accept trades");

        setToggleSetting(21, Material.IRON_SWORD,
                "§cItem Verification",
                "trade.anti-scam.item-verification",
                plugin.getConfig().getBoolean("trade.anti-scam.item-verification", true),
                "§7Verify items during trades");

        setToggleSetting(22, Material.TRIPWIRE_HOOK,
                "§cForce Confirmation",
                "trade.anti-scam.force-confirmation",
                plugin.getConfig().getBoolean("trade.anti-scam.force-confirmation", true),
                "§7Both players must confirm trades");

        setToggleSetting(23, Material.REDSTONE_TORCH,
                "§cLog Suspicious Trades",
                "trade.anti-scam.log-suspicious-trades",
                plugin.getConfig().getBoolean("trade.anti-scam.log-suspicious-trades", true),
                "§7Track potentially fraudulent trades");
    }

    /**
     * The webhook slot has its own handler because it validates the typed URL and supports
     * clearing. The server name is stored at the root key server-name, not under discord, and is
     * edited here as a text setting.
     */
    private void setupDiscordSettings() {
        // Discord enabled
        setToggleSetting(10, Material.LEVER,
                "§9Discord Integration",
                "discord.enabled",
                plugin.getConfig().getBoolean("discord.enabled", false),
                "§7Enable Discord notifications");

        // Webhook URL
        ItemStack webhookItem = createItem(
                Material.BOOK,
                "§9Webhook URL",
                "§7Current: " + (plugin.getConfig().getString("discord.webhook-url", "").isEmpty() ?
                        "§cNot Set" : "§aConfigured"),
                "",
                "§eLeft-click to set URL",
                "§cRight-click to clear"
        );
        // Left-click asks for a URL in chat. Right-click clears the stored value and refreshes the
        // screen. Any click that is neither left nor right does nothing.
        setItem(11, webhookItem, e -> {
            if (e.isLeftClick()) {
                // The inventory is closed so the player can type in chat. waitForInput then
                // receives that typed line.
                player.closeInventory();
                plugin.getLanguageManager().send(player, "ext.admin2.webhook-prompt");
                MarketPlacePlus.getInstance().getChatInputManager().waitForInput(player, input -> {
                    // Only input beginning with one of these two webhook URL prefixes is stored.
                    // Anything else is reported as invalid and the old value is kept.
                    if (input.startsWith("https://discord.com/api/webhooks/") ||
                            input.startsWith("https://discordapp.com/api/webhooks/")) {
                        plugin.getConfig().set("discord.webhook-url", input);
                        plugin.saveConfig();
plugin.getLanguageManager().send(player, "ext.admin2.webhook-updated");
                    } else {
plugin.getLanguageManager().send(player, "ext.admin2.webhook-invalid");
                    }
                    // The inventory was closed for the prompt, so a new DISCORD screen is opened
                    // on both the accepted and the rejected path instead of calling refresh.
                    new AdminSettingsGUI(plugin, player, SettingsCategory.DISCORD).open();
                });
            } else if (e.isRightClick()) {
                // The empty string is what the lore check above treats as "Not Set", the same as a
                // missing key.
                plugin.getConfig().set("discord.webhook-url", "");
                plugin.saveConfig();
plugin.getLanguageManager().send(player, "ext.admin2.webhook-cleared");
                refresh();
            }
        });

        // Bot name
        setTextSetting(12, Material.NAME_TAG,
                "§9Bot Name",
                "discord.bot-name",
                plugin.getConfig().getString("discord.bot-name", "MarketPlace Bot"),
                "§7Discord bot display name");

        // Server name
        setTextSetting(13, Material.BEACON,
                "§9Server Name",
                "server-name",
                plugin.getConfig().getString("server-name", "Server"),
                "§7Server name for Discord embeds");

        // Notification types
        setToggleSetting(19, Material.GOLD_INGOT,
                "§9Notify Auction Sales",
                "discord.notify-auction-sales",
                plugin.getConfig().getBoolean("discord.notify-auction-sales", true),
                "§7Send notifications when auctions sell");

        // Like the other notification toggles, this only flips the stored boolean and saves it.
        setToggleSetting(20, Material.CHEST,
                "§9Notify Shop Sales",
                "discord.notify-shop-sales",
                plugin.getConfig().getBoolean("discord.notify-shop-sales", true),
                "§7Send notifications for shop sales");

        setToggleSetting(21, Material.EMERALD,
                "§9Notify New Listings",
                "discord.notify-new-listings",
                plugin.getConfig().getBoolean("discord.notify-new-listings", true),
                "§7Send notifications for new listings");

        setToggleSetting(22, Material.DIAMOND,
                "§9Notify New Auctions",
                "discord.notify-new-auctions",
                plugin.getConfig().getBoolean("discord.notify-new-auctions", true),
                "§7Send notifications for new auctions");
    }

    /**
     * advertisements.cost is a decimal key stepped by 100 with a floor of 0.01. duration-hours and
     * cooldown-hours step by 1 and broadcast-interval-minutes by 5, each with a floor of 1. The
     * prefix and format are saved as typed. The placeholder list is lore text only, and nothing
     * here substitutes those placeholders.
     */
    private void setupAdvertisementSettings() {
        // Enable advertisements
        setToggleSetting(10, Material.LEVER,
                "§eAdvertisements Enabled",
                "advertisements.enabled",
                plugin.getConfig().getBoolean("advertisements.enabled", true),
                "§7Enable the advertisement system");

        // Advertisement cost
        setNumberSetting(11, Material.GOLD_INGOT,
                "§eAdvertisement Cost",
                "advertisements.cost",
                "§7Current: §e$" + String.format("%.2f", plugin.getConfig().getDouble("advertisements.cost", 5000.0)),
                "§7Price to create an ad");

        // Duration
        setNumberSetting(12, Material.CLOCK,
                "§eAd Duration",
                "advertisements.duration-hours",
                "§7Current: §e" + plugin.getConfig().getInt("advertisements.duration-hours", 1) + " hours",
                "§7How long ads run");

        // Cooldown
        setNumberSetting(13, Material.ICE,
                "§eAd Cooldown",
                "advertisements.cooldown-hours",
                "§7Current: §e" + plugin.getConfig().getInt("advertisements.cooldown-hours", 24) + " hours",
                "§7Wait time between ads");

        // Broadcast interval
        setNumberSetting(14, Material.REPEATER,
                "§eBroadcast Interval",
                "advertisements.broadcast-interval-minutes",
                "§7Current: §e" + plugin.getConfig().getInt("advertisements.broadcast-interval-minutes", 30) + " minutes",
                "§7How often to show ads");

        // Broadcast prefix
        setTextSetting(20, Material.PAPER,
                "§eBroadcast Prefix",
                "advertisements.broadcast-prefix",
                plugin.getConfig().getString("advertisements.broadcast-prefix", "[AD]"),
                "§7Prefix for ad messages");

        // Broadcast format
        setTextSetting(22, Material.BOOK,
                "§eBroadcast Format",
                "advertisements.broadcast-format",
                plugin.getConfig().getString("advertisements.broadcast-format", "{prefix} {shop}: {message}"),
                "§7Format for ad messages",
                "§7Placeholders:",
                "§7{prefix} {shop} {message}");
    }

    // Helper methods

    private ItemStack createToggleSetting(Material material, String name, String path, boolean current, String... lore) {
        // The lore order is the current state, a blank line, the caller's lore lines, another
        // blank line and the click hint.
        List<String> loreList = new ArrayList<>();
        loreList.add("§7Current: " + (current ? "§aEnabled" : "§cDisabled"));
        loreList.add("");
        for (String line : lore) {
            loreList.add(line);
        }
        loreList.add("");
        loreList.add("§eClick to toggle");

        return createItem(material, name, loreList.toArray(new String[0]));
    }

    /**
     * On click, the value is read again from the config rather than taken from the current
     * argument. The read has no default, so a missing key counts as false and the first click
     * writes true.
     */
    private void setToggleSetting(int slot, Material material, String name, String path, boolean current, String... lore) {
        ItemStack item = createToggleSetting(material, name, path, current, lore);
        setItem(slot, item, e -> {
            boolean newValue = !plugin.getConfig().getBoolean(path);
            plugin.getConfig().set(path, newValue);
            plugin.saveConfig();

            // The state word is localized first and then passed with the coloured display name as
            // placeholders to the toggled message.
            String state = plugin.getLanguageManager().get(player, newValue ? "ext.admin2.state-enabled" : "ext.admin2.state-disabled");
            plugin.getLanguageManager().send(player, "ext.admin2.setting-toggled", "name", name, "state", state);
            playSuccessSound();
            // Refreshing rebuilds every item on the screen, so the lore now shows the new value.
            refresh();
        });
    }

    /**
     * The caller's lore, which already holds the formatted "Current" line, comes first and is
     * followed by the three click hints.
     */
    private ItemStack createNumberSetting(Material material, String name, String path, String... lore) {
        List<String> loreList = new ArrayList<>();
        for (String line : lore) {
            loreList.add(line);
        }
        loreList.add("");
        loreList.add("§eLeft-click to increase");
        loreList.add("§eRight-click to decrease");
        loreList.add("§eShift-click to set custom value");

        return createItem(material, name, loreList.toArray(new String[0]));
    }

    /**
     * Shift-click is tested first because in Bukkit a shift-left click also reports isLeftClick.
     * Without this order it would step the value instead of prompting for one.
     */
    private void setNumberSetting(int slot, Material material, String name, String path, String... lore) {
        ItemStack item = createNumberSetting(material, name, path, lore);
        setItem(slot, item, e -> {
            if (e.isShiftClick()) {
                // The inventory is closed so the chat line can be typed, and the value is applied
                // later in the waitForInput callback.
                player.closeInventory();
                plugin.getLanguageManager().send(player, "ext.admin2.setting-prompt");
                MarketPlacePlus.getInstance().getChatInputManager().waitForInput(player, input -> {
                    try {
                        // The key name alone decides the type of a typed value. Keys containing
                        // percentage, price, cost, bid, increment or per-star take decimals, and
                        // every other key must be a whole number. Integer.parseInt rejects input
                        // like "2.5", which leads to the invalid-number message.
                        if (path.contains("percentage") || path.contains("price") || path.contains("cost") ||
                                path.contains("bid") || path.contains("increment") || path.contains("per-star")) {
                            double value = Double.parseDouble(input);
                            // Typed decimals must be at least 0. Zero is accepted here even for
                            // keys whose stepping floor is 0.01.
                            if (value < 0) {
                                plugin.getLanguageManager().send(player, "ext.admin2.setting-negative-error");
                                // Every exit of the callback opens a fresh screen for the same
                                // category, so the admin lands back on the page they came from.
                                new AdminSettingsGUI(plugin, player, category).open();
                                return;
                            }
                            plugin.getConfig().set(path, value);
                        } else {
                            int value = Integer.parseInt(input);
                            // -1 is allowed for the trade distance, so only values below -1 are
                            // rejected, with the unlimited-specific message.
                            if (path.contains("max-trade-distance")) {
                                if (value < -1) {
                                    plugin.getLanguageManager().send(player, "ext.admin2.setting-unlimited-error");
                                    new AdminSettingsGUI(plugin, player, category).open();
                                    return;
                                }
                            } else if (value < 0) {
                                plugin.getLanguageManager().send(player, "ext.admin2.setting-negative-error");
                                new AdminSettingsGUI(plugin, player, category).open();
                                return;
                            }
                            plugin.getConfig().set(path, value);
                        }
                        // Saved once after either branch, so no path that writes a value leaves it
                        // unsaved.
                        plugin.saveConfig();
                        plugin.getLanguageManager().send(player, "ext.admin2.setting-updated-generic");
                        new AdminSettingsGUI(plugin, player, category).open();
                    } catch (NumberFormatException ex) {
                        plugin.getLanguageManager().send(player, "ext.admin2.setting-invalid-number");
                        new AdminSettingsGUI(plugin, player, category).open();
                    }
                });
            } else {
                // Increment/decrement based on click type
                Object current = plugin.getConfig().get(path);

                // Whole numbers of the whole-number keys step with getIncrement; a decimal key
                // steps with getDoubleIncrement even when the file holds a whole number. A missing
                // key, or any other type, is left unchanged, though the config is still saved and
                // the screen refreshed.
                if (current instanceof Integer && !(path.contains("percentage") || path.contains("price") || path.contains("cost") ||
                        path.contains("bid") || path.contains("increment") || path.contains("per-star"))) {
                    // A left-click adds the getIncrement step, and any other click type subtracts
                    // it. For example, max-listings-per-player at 1 stays 1 on a right-click,
                    // because max(1, 1 - 1) = 1.
                    int value = (Integer) current;
                    if (e.isLeftClick()) {
                        value += getIncrement(path);
                    } else {
                        // Only the trade distance may fall to -1, and every other whole-number key
                        // stops at 1.
                        int minValue = path.contains("max-trade-distance") ? -1 : 1;
                        value = Math.max(minValue, value - getIncrement(path));
                    }
                    plugin.getConfig().set(path, value);
                } else if (current instanceof Double || current instanceof Integer) {
                    double value = ((Number) current).doubleValue();
                    double increment = getDoubleIncrement(path);
                    if (e.isLeftClick()) {
                        value += increment;
                    } else {
                        // Percentages may reach 0, and other decimal keys stop at 0.01. For
                        // example, a 0.5 percentage stepped by 0.5 gives 0, while a price of 5
                        // stepped by 10 gives 0.01.
                        double minValue = path.contains("percentage") ? 0 : 0.01;
                        value = Math.max(minValue, value - increment);
                    }
                    plugin.getConfig().set(path, value);
                }

                // Saving and refreshing happen even when the key was missing or of another type
                // and nothing changed.
                plugin.saveConfig();
                playSuccessSound();
                refresh();
            }
        });
    }

    /**
     * Puts the current text first, then the caller's lore, then the edit hint.
     */
    private ItemStack createTextSetting(Material material, String name, String path, String current, String... lore) {
        List<String> loreList = new ArrayList<>();
        loreList.add("§7Current: §f" + current);
        loreList.add("");
        for (String line : lore) {
            loreList.add(line);
        }
        loreList.add("");
        loreList.add("§eClick to edit");

        return createItem(material, name, loreList.toArray(new String[0]));
    }

    /**
     * Every click on a text slot prompts in chat. There is no left or right distinction here.
     */
    private void setTextSetting(int slot, Material material, String name, String path, String current, String... lore) {
        // Handle null current value
        String displayValue = (current != null) ? current : "";

        ItemStack item = createTextSetting(material, name, path, displayValue, lore);
        setItem(slot, item, e -> {
            player.closeInventory();
            plugin.getLanguageManager().send(player, "ext.admin2.setting-prompt");
            MarketPlacePlus.getInstance().getChatInputManager().waitForInput(player, input -> {
                // Blank or whitespace-only input is rejected. Accepted input is stored exactly as
                // typed, without trimming.
                if (input != null && !input.trim().isEmpty()) {
                    plugin.getConfig().set(path, input);
                    plugin.saveConfig();
                    plugin.getLanguageManager().send(player, "ext.admin2.setting-updated-generic");
                    new AdminSettingsGUI(plugin, player, category).open();
                } else {
                    plugin.getLanguageManager().send(player, "ext.admin2.setting-empty-error");
                    new AdminSettingsGUI(plugin, player, category).open();
                }
            });
        });
    }

    /**
     * Checks run top to bottom, and the first substring found in the path decides the step. For
     * example, broadcast-interval-minutes gives 5 and max-shops-per-player gives 1. Each
     * whole-number key on these screens matches one of these checks, so none of them reaches the
     * fallback of 10.
     */
    private int getIncrement(String path) {
        if (path.contains("hours")) return 1;
        if (path.contains("days")) return 1;
        if (path.contains("minutes")) return 5;
        if (path.contains("seconds")) return 5;
        if (path.contains("distance")) return 1;
        if (path.contains("max-listings")) return 1;
        if (path.contains("max-shops")) return 1;
        if (path.contains("max-items")) return 1;
        return 10;
    }

    /**
     * Checks also run in order. "percentage" is tested first, so shop-tax-percentage gets 0.5.
     * min-bid-increment skips the price and bid checks and lands on "increment" for 5.
     * rating-bonus.per-star matches nothing and gets 1.0.
     */
    private double getDoubleIncrement(String path) {
        if (path.contains("percentage")) return 0.5;
        if (path.contains("min-price") || path.contains("min-starting-bid")) return 10;
        if (path.contains("max-price") || path.contains("max-starting-bid")) return 1000;
        if (path.contains("cost")) return 100;
        if (path.contains("increment")) return 5;
        return 1.0;
    }
}
