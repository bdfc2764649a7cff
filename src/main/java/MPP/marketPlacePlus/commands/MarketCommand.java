/*
 * Handles the /market command for players. With no arguments it opens the auction house; otherwise
 * the lowercased first argument picks a sub-command, which checks feature toggles and permissions
 * before opening a GUI or calling a private handler. Bulk selling takes two steps: a price
 * argument builds a preview and stores a pending entry per player UUID, and a later "confirm"
 * within sixty seconds rebuilds the selection from the current inventory and lists it. Shop
 * creation links a new shop to the chest the player is looking at and imports that chest's
 * distinct items. Tab completion follows the same sub-command tree and filters by the typed
 * prefix.
 */
package MPP.marketPlacePlus.commands;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.gui.AuctionHouseGUI;
import MPP.marketPlacePlus.gui.CollectionGUI;
import MPP.marketPlacePlus.gui.MarketStatsGUI;
import MPP.marketPlacePlus.gui.SellItemGUI;
import MPP.marketPlacePlus.gui.ShopManagementGUI;
import MPP.marketPlacePlus.gui.TradeHistoryGUI;
import MPP.marketPlacePlus.lang.LanguageManager;
import MPP.marketPlacePlus.models.PlayerShop;
import MPP.marketPlacePlus.utils.AntiScamUtils;
import MPP.marketPlacePlus.utils.ItemUtils;
import MPP.marketPlacePlus.utils.PlayerUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Registered as both executor and tab completer; its only state is the plugin reference and the
 * pending bulk-sell map, so everything else is read from the plugin's managers and config on each
 * call.
 */
public class MarketCommand implements CommandExecutor, TabCompleter {

    private final MarketPlacePlus plugin;

    // Store pending bulk sell confirmations
    private final Map<UUID, BulkSellPending> pendingBulkSells = new ConcurrentHashMap<>();
    private static final long BULK_SELL_EXPIRY = 60000; // 60 seconds

    /**
     * Snapshot of a bulk-sell preview: the chosen price and the held item's display name, which
     * the confirm step compares to make sure the player still holds the same kind of item. The
     * slot selection is not kept and is rebuilt on confirm.
     */
    private static class BulkSellPending {
        final double price;
        final String itemType;
        final int stackCount;
        final long timestamp;

        BulkSellPending(double price, String itemType, int stackCount) {
            this.price = price;
            this.itemType = itemType;
            this.stackCount = stackCount;
            // The timestamp is taken at construction, so the expiry window starts when the preview
            // is shown.
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * Uses a strict greater-than. For example, an entry created at 1000 ms is still live at
         * 61000 ms (difference 60000) and expired at 61001 ms.
         */
        boolean isExpired() {
            return System.currentTimeMillis() - timestamp > BULK_SELL_EXPIRY;
        }
    }

    public MarketCommand(MarketPlacePlus plugin) {
        this.plugin = plugin;
    }

    /**
     * Fetched from the plugin on every call rather than stored in a field.
     */
    private LanguageManager lm() {
        return plugin.getLanguageManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders only get the player-only message. Every path
        // returns true, so Bukkit's own usage text is never shown.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(lm().get("general.player-only"));
            return true;
        }

        // When checkBanned returns true, the command stops here, before any sub-command runs,
        // including help and lang.
        if (PlayerUtils.checkBanned(player, plugin)) {
            return true;
        }

        // A bare /market needs the auction house toggle on and both the use and auction.view
        // permissions.
        if (args.length == 0) {
            // Opens Auction House by default
            if (!plugin.getConfigManager().isAuctionHouseEnabled()) {
                lm().send(player, "auction.auction-house-disabled");
                return true;
            }

            if (!player.hasPermission("marketplaceplus.use") ||
                    !player.hasPermission("marketplaceplus.auction.view")) {
                lm().send(player, "general.no-permission");
                return true;
            }

            new AuctionHouseGUI(player, plugin).open();
            return true;
        }

        // Only the sub-command name is lowercased, so "SELL" matches. Later arguments keep their
        // case until each branch handles them.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "help":
                sendHelp(player);
                break;

            case "sell":
                if (!plugin.getConfigManager().isAuctionHouseEnabled()) {
                    lm().send(player, "auction.auction-house-disabled");
                    return true;
                }

                if (!player.hasPermission("marketplaceplus.auction.sell")) {
                    lm().send(player, "auction.no-permission-sell");
                    return true;
                }

                // A second argument means a price was given. handleDirectSell reads only args[1],
                // so any extra words are ignored.
                if (args.length >= 2) {
                    // Direct sell: /market sell <price>
                    handleDirectSell(player, args);
                } else {
                    // Open sell GUI
                    new SellItemGUI(player, plugin).open();
                }
                break;

            case "bulksell":
                if (!plugin.getConfigManager().isAuctionHouseEnabled()) {
                    lm().send(player, "auction.auction-house-disabled");
                    return true;
                }

                if (!player.hasPermission("marketplaceplus.auction.bulksell")) {
                    lm().send(player, "general.no-permission");
                    return true;
                }
                handleBulkSell(player, args);
                break;

            case "shop":
                if (!plugin.getConfigManager().arePlayerShopsEnabled()) {
                    lm().send(player, "shop.shop-disabled");
                    return true;
                }
                handleShopCommand(player, args);
                break;

            case "history":
                if (!player.hasPermission("marketplaceplus.auction.history")) {
                    lm().send(player, "auction.no-permission-history");
                    return true;
                }
                new TradeHistoryGUI(player, plugin).open();
                break;

            case "search":
                if (args.length < 2) {
                    lm().send(player, "search.usage");
                    return true;
                }
                // Everything after the sub-command is joined with single spaces. For example,
                // "/market search diamond sword" gives the query "diamond sword".
                String query = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                // Open auction house with search
                new AuctionHouseGUI(player, plugin).setSearchAndOpen(query);
                break;

            case "reload":
                if (!player.hasPermission("marketplaceplus.admin.reload")) {
                    lm().send(player, "admin.no-permission-reload");
                    return true;
                }
                plugin.reload();
                lm().send(player, "reload.success");
                break;

            case "stats":
                if (!player.hasPermission("marketplaceplus.stats")) {
                    lm().send(player, "auction.no-permission-stats");
                    return true;
                }
                new MarketStatsGUI(player, plugin).open();
                break;

            case "debug":
                if (!player.hasPermission("marketplaceplus.admin.debug")) {
                    lm().send(player, "debug.no-permission");
                    return true;
                }
                handleDebugCommand(player);
                break;

            case "collect":
            case "collection":
                if (!player.hasPermission("marketplaceplus.collect")) {
                    lm().send(player, "auction.no-permission-collection");
                    return true;
                }
                // The GUI opens first. The waiting-items message is sent only when the count is
                // above zero.
                new CollectionGUI(plugin, player).open();
                // Show notification about items waiting
                int itemCount = plugin.getCollectionManager().getItemCount(player.getUniqueId());
                if (itemCount > 0) {
                    lm().send(player, "collection.opening", "count", itemCount);
                }
                break;

            case "lang":
            case "language":
                handleLangCommand(player, args);
                break;

            default:
                lm().send(player, "general.unknown-subcommand", "cmd", "/market help");
                break;
        }

        return true;
    }

    private void handleLangCommand(Player player, String[] args) {
        if (args.length < 2) {
            // A null override means the player follows automatic detection, which is shown as
            // "auto".
            String current = lm().getPlayerLocaleOverride(player.getUniqueId());
            if (current == null) current = "auto";
            lm().send(player, "lang.current", "lang", current, "default", lm().getDefaultLang());
            lm().send(player, "lang.list-header");
            for (String code : LanguageManager.SUPPORTED) {
                player.sendMessage(LanguageManager.color("&7- &e" + code));
            }
            return;
        }

        String code = args[1].toLowerCase();

        // "reset" and "auto" both clear the override by passing null.
        if (code.equals("reset") || code.equals("auto")) {
            lm().setPlayerLocale(player.getUniqueId(), null);
            lm().send(player, "lang.reset");
            return;
        }

        // The code was lowercased above, so "EN" and "en" are checked against SUPPORTED in the
        // same way.
        if (!LanguageManager.SUPPORTED.contains(code)) {
            lm().send(player, "lang.invalid", "codes", String.join(", ", LanguageManager.SUPPORTED));
            return;
        }

        lm().setPlayerLocale(player.getUniqueId(), code);
        lm().send(player, "lang.changed", "lang", code);
    }

    private void handleDirectSell(Player player, String[] args) {
        try {
            // A non-numeric price throws NumberFormatException, which the catch at the end reports
            // as an invalid format. Zero and negative prices are rejected here.
            double price = Double.parseDouble(args[1]);
            if (price <= 0) {
                lm().send(player, "auction.price-greater-zero");
                return;
            }

            ItemStack itemInHand = player.getInventory().getItemInMainHand();

            if (itemInHand == null || itemInHand.getType() == Material.AIR) {
                lm().send(player, "auction.must-hold-item");
                return;
            }

            // Check for suspicious items if protection is enabled
            if (plugin.getConfig().getBoolean("protection.prevent-renamed-scams")) {
                if (AntiScamUtils.isItemSuspicious(itemInHand, plugin)) {
                    lm().send(player, "auction.suspicious-item");
                    return;
                }
            }

            // Check if player can create the listing and remove item
            if (plugin.getAuctionManager().createListing(player, itemInHand.clone(), price)) {
                player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
                player.updateInventory();
                lm().send(player, "auction.item-listed-price", "price", plugin.getEconomyManager().formatMoney(price));

                // Open auction house to show the listing
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    new AuctionHouseGUI(player, plugin).open();
                }, 2L);
            } else {
                lm().send(player, "auction.listing-failed");
            }

        } catch (NumberFormatException e) {
            lm().send(player, "auction.invalid-price-format");
        }
    }

    private void handleBulkSell(Player player, String[] args) {
        // With no argument after "bulksell", only the help block is shown and no pending entry is
        // created.
        if (args.length < 2) {
            lm().send(player, "bulk.help-header");
            lm().send(player, "bulk.help-preview");
            lm().send(player, "bulk.help-confirm");
            lm().send(player, "bulk.help-desc1");
            lm().send(player, "bulk.help-desc2");
            return;
        }

        // Check if this is a confirmation
        if (args[1].equalsIgnoreCase("confirm")) {
            BulkSellPending pending = pendingBulkSells.get(player.getUniqueId());
            if (pending == null) {
                lm().send(player, "bulk.no-pending");
                return;
            }

            if (pending.isExpired()) {
                pendingBulkSells.remove(player.getUniqueId());
                lm().send(player, "bulk.expired");
                return;
            }

            // The entry is removed after executeBulkSell even if that method returned early. A
            // failed confirm therefore needs a fresh preview.
            executeBulkSell(player, pending);
            pendingBulkSells.remove(player.getUniqueId());
            return;
        }

        try {
            double price = Double.parseDouble(args[1]);

            if (price <= 0) {
                lm().send(player, "auction.price-greater-zero");
                return;
            }

            // The bounds are inclusive and default to 1.0 and 1000000.0. With the defaults, a
            // price of 0.5 is rejected and 1.0 is accepted.
            double minPrice = plugin.getConfig().getDouble("auction-house.min-price", 1.0);
            double maxPrice = plugin.getConfig().getDouble("auction-house.max-price", 1000000.0);

            if (price < minPrice || price > maxPrice) {
                lm().send(player, "auction.price-out-of-range",
                        "min", plugin.getEconomyManager().formatMoney(minPrice),
                        "max", plugin.getEconomyManager().formatMoney(maxPrice));
                return;
            }

            ItemStack itemInHand = player.getInventory().getItemInMainHand();
            if (itemInHand == null || itemInHand.getType() == Material.AIR) {
                lm().send(player, "bulk.hold-item");
                return;
            }

            // Check for suspicious items
            if (plugin.getConfig().getBoolean("protection.prevent-renamed-scams")) {
                if (AntiScamUtils.isItemSuspicious(itemInHand, plugin)) {
                    lm().send(player, "auction.suspicious-item");
                    return;
                }
            }

            // Count matching items in inventory
            List<Integer> matchingSlots = new ArrayList<>();
            matchingSlots.add(player.getInventory().getHeldItemSlot());

            for (int i = 0; i < player.getInventory().getSize(); i++) {
                if (i == player.getInventory().getHeldItemSlot()) continue;
                ItemStack slotItem = player.getInventory().getItem(i);
                if (slotItem != null && slotItem.isSimilar(itemInHand)) {
                    matchingSlots.add(i);
                }
            }

            int maxBulk = plugin.getConfig().getInt("auction-house.max-bulk-sell-items", 10);
            int maxListings = plugin.getConfig().getInt("auction-house.max-listings-per-player", 20);
            int currentListings = plugin.getAuctionManager().getPlayerListingCount(player.getUniqueId());
            // slotsAvailable goes negative when a player is already over the configured limit.
            int slotsAvailable = maxListings - currentListings;

            if (slotsAvailable <= 0 && !player.hasPermission("marketplaceplus.admin.bypass.limit")) {
                lm().send(player, "auction.max-listings-reached");
                return;
            }

            // Takes the smallest of matching stacks, the bulk cap and free listing slots. For
            // example, 12 matching stacks, maxBulk 10, limit 20 and 15 current listings give
            // slotsAvailable 5, so toSell is 5.
            int toSell = Math.min(matchingSlots.size(), Math.min(maxBulk, slotsAvailable));

            if (toSell <= 0) {
                lm().send(player, "auction.no-items-to-sell");
                return;
            }

            // Calculate total fees
            double feeRate = plugin.getConfig().getDouble("auction-house.listing-fee-percentage", 2.0) / 100.0;
            double totalFee = price * feeRate * toSell;

            // Store pending confirmation
            String itemType = ItemUtils.getItemName(itemInHand);
            pendingBulkSells.put(player.getUniqueId(), new BulkSellPending(price, itemType, toSell));

            // Show preview with confirmation
            player.sendMessage("");
            lm().send(player, "bulk.preview-header");
            lm().send(player, "bulk.preview-item", "item", itemType);
            // "stacks" reports every matching stack, while "list" reports toSell, so the two
            // differ when the bulk cap or listing limit cuts the selection.
            lm().send(player, "bulk.preview-stacks", "stacks", matchingSlots.size());
            lm().send(player, "bulk.preview-list", "count", toSell);
            lm().send(player, "bulk.preview-each", "price", plugin.getEconomyManager().formatMoney(price));
            lm().send(player, "bulk.preview-fees", "fees", plugin.getEconomyManager().formatMoney(totalFee));
            player.sendMessage("");
            lm().send(player, "bulk.preview-confirm-cmd");
            lm().send(player, "bulk.preview-expires");
            player.sendMessage("");

        } catch (NumberFormatException e) {
            lm().send(player, "bulk.invalid-price");
        }
    }

    /**
     * Only the price and item name come from the pending entry. The matching slots, limits and fee
     * are recalculated from the current inventory and config, so the counts can differ from the
     * preview if anything changed in between.
     */
    private void executeBulkSell(Player player, BulkSellPending pending) {
        ItemStack itemInHand = player.getInventory().getItemInMainHand();

        if (itemInHand == null || itemInHand.getType() == Material.AIR) {
            lm().send(player, "bulk.no-item");
            return;
        }

        String currentItemType = ItemUtils.getItemName(itemInHand);
        // Only display names are compared. An item with the same name but other differences
        // passes, and the slots are then chosen by isSimilar against whatever is held now.
        if (!currentItemType.equals(pending.itemType)) {
            lm().send(player, "bulk.item-changed");
            lm().send(player, "bulk.expected", "item", pending.itemType);
            return;
        }

        // Count matching items in inventory
        List<Integer> matchingSlots = new ArrayList<>();
        matchingSlots.add(player.getInventory().getHeldItemSlot());

        for (int i = 0; i < player.getInventory().getSize(); i++) {
            if (i == player.getInventory().getHeldItemSlot()) continue;
            ItemStack slotItem = player.getInventory().getItem(i);
            if (slotItem != null && slotItem.isSimilar(itemInHand)) {
                matchingSlots.add(i);
            }
        }

        int maxBulk = plugin.getConfig().getInt("auction-house.max-bulk-sell-items", 10);
        int maxListings = plugin.getConfig().getInt("auction-house.max-listings-per-player", 20);
        int currentListings = plugin.getAuctionManager().getPlayerListingCount(player.getUniqueId());
        int slotsAvailable = maxListings - currentListings;

        if (slotsAvailable <= 0 && !player.hasPermission("marketplaceplus.admin.bypass.limit")) {
            lm().send(player, "auction.max-listings-reached");
            return;
        }

        int toSell = Math.min(matchingSlots.size(), Math.min(maxBulk, slotsAvailable));

        if (toSell <= 0) {
            lm().send(player, "auction.no-items-to-sell");
            return;
        }

        double price = pending.price;

        // Check total fees
        double feeRate = plugin.getConfig().getDouble("auction-house.listing-fee-percentage", 2.0) / 100.0;
        double totalFee = price * feeRate * toSell;

        // The balance is checked once against the fee for all toSell listings, before any listing
        // is made. Players with the fee bypass permission skip this check.
        if (!player.hasPermission("marketplaceplus.admin.bypass.fee") &&
                !plugin.getEconomyManager().hasBalance(player, totalFee)) {
            lm().send(player, "bulk.fee-required", "amount", plugin.getEconomyManager().formatMoney(totalFee));
            return;
        }

        // List items
        int sold = 0;
        double feesCharged = 0;
        // Slots are processed in matchingSlots order, with the held slot first, and each slot is
        // read again. A slot is emptied only when its listing succeeds, and a failed listing is
        // skipped without stopping the loop, so sold can end up smaller than toSell.
        for (int i = 0; i < toSell && i < matchingSlots.size(); i++) {
            int slot = matchingSlots.get(i);
            ItemStack item = player.getInventory().getItem(slot);

            if (item != null && item.getType() != Material.AIR) {
                // createListing charges the fee
                if (plugin.getAuctionManager().createListing(player, item.clone(), price)) {
                    player.getInventory().setItem(slot, null);
                    sold++;
                    if (!player.hasPermission("marketplaceplus.admin.bypass.fee")) {
                        // This total is computed here as price times rate per successful listing,
                        // not read back from the economy. Bypass players add nothing to it, so
                        // their fee line is not shown.
                        feesCharged += price * feeRate;
                    }
                }
            }
        }

        // One inventory refresh is sent after all slots have changed.
        player.updateInventory();

        if (sold > 0) {
            lm().send(player, "bulk.complete");
            lm().send(player, "bulk.listed", "count", sold, "price", plugin.getEconomyManager().formatMoney(price));
            if (feesCharged > 0) {
                lm().send(player, "bulk.fees-charged", "amount", plugin.getEconomyManager().formatMoney(feesCharged));
            }
        } else {
            lm().send(player, "auction.listing-failed-any");
        }
    }

    private void handleShopCommand(Player player, String[] args) {
        // A bare "shop" opens management only when the player owns at least one shop.
        if (args.length == 1) {
            // Open shop management if player has shops
            List<PlayerShop> playerShops = plugin.getShopManager().getPlayerShops(player.getUniqueId());
            if (!playerShops.isEmpty()) {
                new ShopManagementGUI(player, plugin).open();
            } else {
                lm().send(player, "shop.no-shops-self");
            }
            return;
        }

        String shopAction = args[1].toLowerCase();

        switch (shopAction) {
            case "create":
                if (!player.hasPermission("marketplaceplus.shop.create")) {
                    lm().send(player, "shop.no-permission-create");
                    return;
                }

                if (args.length < 3) {
                    player.sendMessage(LanguageManager.color("&cUsage: /market shop create <shop name>"));
                    player.sendMessage(LanguageManager.color("&7Look at a chest while running this command!"));
                    return;
                }

                // Get the block the player is looking at
                Block target = player.getTargetBlockExact(5);
                if (target == null || (target.getType() != Material.CHEST && target.getType() != Material.TRAPPED_CHEST)) {
                    lm().send(player, "shop.must-look-at-chest");
                    return;
                }

                // Check if chest is already linked to a shop
                Location chestLoc = target.getLocation();
                // Scans every shop and compares its chest location for exact equality with the
                // target block. This catches the very block already being linked; the next check
                // covers the other half of a double chest.
                for (PlayerShop existing : plugin.getShopManager().getAllShops()) {
                    if (existing.getChestLocation() != null && existing.getChestLocation().equals(chestLoc)) {
                        lm().send(player, "shop.chest-already-linked");
                        return;
                    }
                }
                // The other half of a double chest that holds a shop belongs to that shop.
                if (plugin.getChestShopListener().getShopAtDoubleChest(target) != null) {
                    lm().send(player, "shop.chest-already-linked");
                    return;
                }

                // The shop name is everything from the third argument on, joined with spaces, so
                // names can contain spaces.
                String shopName = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                PlayerShop newShop = plugin.getShopManager().createShop(
                        player.getUniqueId(),
                        player.getName(),
                        shopName,
                        ""
                );

                // A null result from createShop is reported as a creation failure, and nothing is
                // linked or saved.
                if (newShop != null) {
                    // Link shop to the chest
                    newShop.setChestLocation(chestLoc);
                    newShop.setLocation(player.getLocation());

                    // Import items from chest into shop slots
                    int itemsAdded = 0;
                    if (target.getState() instanceof Chest) {
                        Chest chest = (Chest) target.getState();
                        Inventory inv = chest.getInventory();
                        int slot = 0;

                        int chestSize = inv.getSize();
                        // Import is capped at 27 listings, even when a double chest exposes more
                        // slots. The loop ends at the end of the chest or when that cap is
                        // reached.
                        int slotLimit = Math.min(chestSize, 27);

                        // Each different item becomes one listing of a single unit, with all its
                        // stacks as stock.
                        for (int i = 0; i < chestSize && slot < slotLimit; i++) {
                            ItemStack item = inv.getItem(i);
                            // Duplicates are detected with isSimilarIgnoreUUID against items
                            // already added. For example, three stacks of oak logs and one of
                            // stone give two listings in slots 0 and 1. Each listing is a single
                            // unit priced 0.0, with stock taken from countInChest for that item.
                            if (item != null && item.getType() != Material.AIR && newShop.getItems().values().stream()
                                    .noneMatch(listed -> AntiScamUtils.isSimilarIgnoreUUID(listed.getItem(), item, plugin))) {
                                ItemStack unit = item.clone();
                                unit.setAmount(1);
                                newShop.addItem(slot, unit, 0.0, plugin.getChestShopListener().countInChest(inv, item));
                                slot++;
                                itemsAdded++;
                            }
                        }
                    }

                    // The shop is saved after linking and import, so the stored record includes
                    // the chest location and any imported items. It is saved even when the chest
                    // was empty.
                    plugin.getShopDataManager().saveShop(newShop);

                    lm().send(player, "shop.shop-created-chest");

                    if (itemsAdded > 0) {
                        lm().send(player, "shop.found-items-set-prices", "count", itemsAdded);
                    }

                    lm().send(player, "shop.place-sign-instructions");
                } else {
                    lm().send(player, "shop.creation-failed");
                }
                break;

            case "list":
                List<PlayerShop> playerShops = plugin.getShopManager().getPlayerShops(player.getUniqueId());
                if (playerShops.isEmpty()) {
                    lm().send(player, "shop.no-shops-owner");
                } else {
                    player.sendMessage(LanguageManager.color("&6Your shops:"));
                    for (PlayerShop shop : playerShops) {
                        player.sendMessage(LanguageManager.color("&e- " + shop.getShopName() +
                                " &7(ID: " + shop.getId().substring(0, 8) + ")"));
                    }
                }
                break;

            case "manage":
                new ShopManagementGUI(player, plugin).open();
                break;

            default:
                lm().send(player, "general.unknown-subcommand", "cmd", "/market shop [create/list/manage]");
                break;
        }
    }

    private void handleDebugCommand(Player player) {
        lm().send(player, "debug.header");

        // Check database connection
        try (Connection conn = plugin.getDatabaseManager().getConnection()) {
            if (conn != null && !conn.isClosed()) {
                lm().send(player, "debug.db-connected");

                // Count items in database
                try (Statement stmt = conn.createStatement();
                     ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM market_listings")) {
                    if (rs.next()) {
                        lm().send(player, "debug.total-listings", "count", rs.getInt(1));
                    }
                }

                try (Statement stmt = conn.createStatement();
                     ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM market_listings WHERE sold = 0")) {
                    if (rs.next()) {
                        lm().send(player, "debug.active-listings", "count", rs.getInt(1));
                    }
                }
            } else {
                lm().send(player, "debug.db-disconnected");
            }
        } catch (Exception e) {
            lm().send(player, "debug.db-error", "error", e.getMessage());
        }

        // This size comes from the auction manager's memory, not the database, so a mismatch with
        // the counts above shows up side by side.
        lm().send(player, "debug.memory-listings", "count", plugin.getAuctionManager().getActiveListings().size());

        // List first few items
        lm().send(player, "debug.recent-header");
        // Shows the first five entries in the order getActiveListings returns them. The price is
        // printed as a raw double with a "$" prefix rather than through formatMoney.
        plugin.getAuctionManager().getActiveListings().stream().limit(5)
                .forEach(item -> {
                    player.sendMessage(LanguageManager.color("&7- " + item.getItemStack().getType() +
                            " x" + item.getItemStack().getAmount() +
                            " for $" + item.getPrice() +
                            " by " + item.getSellerName()));
                });
    }

    private void sendHelp(Player player) {
        lm().send(player, "help.market-header");
        lm().send(player, "help.market-open");
        lm().send(player, "help.market-sell");
        lm().send(player, "help.market-sell-price");
        lm().send(player, "help.market-bulksell");
        lm().send(player, "help.market-shop");
        lm().send(player, "help.market-shop-create");
        lm().send(player, "help.market-shop-list");
        lm().send(player, "help.market-shop-manage");
        lm().send(player, "help.market-history");
        lm().send(player, "help.market-search");
        lm().send(player, "help.market-stats");
        lm().send(player, "help.market-collect");
        lm().send(player, "help.market-lang");
        // Admin help lines appear only for players holding the matching permissions, like the
        // admin tab completions.
        if (player.hasPermission("marketplaceplus.admin.reload")) {
            lm().send(player, "help.market-reload");
        }
        if (player.hasPermission("marketplaceplus.admin.debug")) {
            lm().send(player, "help.market-debug");
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Non-player senders get an empty list.
        if (!(sender instanceof Player player)) {
            return new ArrayList<>();
        }

        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            // Only the primary names are suggested; the aliases "collection" and "language" work
            // in onCommand but are not offered. reload and debug are added only with their admin
            // permissions.
            completions.addAll(Arrays.asList("help", "sell", "bulksell", "shop", "history", "search", "stats", "collect", "lang"));
            if (player.hasPermission("marketplaceplus.admin.reload")) {
                completions.add("reload");
            }
            if (player.hasPermission("marketplaceplus.admin.debug")) {
                completions.add("debug");
            }
        } else if (args.length == 2) {
            if (args[0].equalsIgnoreCase("shop")) {
                completions.addAll(Arrays.asList("create", "list", "manage"));
            } else if (args[0].equalsIgnoreCase("lang") || args[0].equalsIgnoreCase("language")) {
                completions.add("auto");
                completions.addAll(LanguageManager.SUPPORTED);
            } else if (args[0].equalsIgnoreCase("bulksell")) {
                completions.add("confirm");
            }
        }

        // Suggestions are kept when they start with the last typed argument, ignoring case. For
        // example, "s" leaves sell, shop, search and stats. For a third argument or later, the
        // list is empty.
        return completions.stream()
                .filter(s -> s.toLowerCase().startsWith(args[args.length - 1].toLowerCase()))
                .collect(Collectors.toList());
    }
}
