/*
 * Shows one player shop to an admin, with its details and items and with buttons to delete it,
 * teleport to it, open its owner or edit each item. Deleting and changing a price close the
 * inventory and collect a chat reply through the chat input manager. They then open a fresh screen
 * for the same shop object, except after a successful delete, which goes to page 1 of the shop
 * list. Item edits change the shop object, save it through the shop manager and redraw.
 */
package MPP.marketPlacePlus.gui.admin;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.gui.BaseGUI;
import MPP.marketPlacePlus.models.PlayerShop;
import MPP.marketPlacePlus.utils.TimeUtils;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Detailed shop view for admin
 */
public class AdminShopDetailsGUI extends BaseGUI {
    private final MarketPlacePlus plugin;
    private final PlayerShop shop;
    
    /**
     * The shop is held for the whole life of the screen, and every handler reads and edits this
     * same instance.
     */
    public AdminShopDetailsGUI(MarketPlacePlus plugin, Player player, PlayerShop shop) {
        super(player, "§c§lShop Details: " + shop.getShopName(), 6);
        this.plugin = plugin;
        this.shop = shop;
    }
    
    @Override
    public void setupGUI() {
        fillBorder(Material.RED_STAINED_GLASS_PANE);
        
        // Back button
        ItemStack backButton = createItem(Material.BARRIER, "§cBack to Shops", "§7Click to return");
        // Returns to page 1 of the shop list whatever page the admin came from.
        setItem(45, backButton, event -> navigateTo(new AdminShopsGUI(plugin, player, 1)));
        
        // Shop info
        ItemStack shopInfo = createItem(
            shop.getIcon() != null ? shop.getIcon() : Material.CHEST,
            "§e" + shop.getShopName(),
            "§7" + shop.getDescription(),
            "",
            "§7Owner: §f" + shop.getOwnerName(),
            "§7Location: §f" + shop.getLocationString(),
            "§7Rating: " + shop.getFormattedRating(),
            "§7Total Ratings: §e" + shop.getTotalRatings(),
            "",
            "§7Created: §e" + TimeUtils.formatTime(System.currentTimeMillis() - shop.getCreatedTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
        );
        // The info tile has no click handler. Its Created line is the time from creation to now,
        // with the creation time read in the server's default zone and formatted by TimeUtils.
        setItem(4, shopInfo, null);
        
        // Admin actions
        ItemStack deleteShop = createItem(Material.TNT,
            "§c§lDelete Shop",
            "§7Permanently delete",
            "§7this shop",
            "",
            "§c§lWARNING:",
            "§7This cannot be undone!",
            "",
            "§cClick to delete"
        );
        // Deletion needs a typed confirmation: only "CONFIRM", in any letter case, calls
        // deletePlayerShop, and any other reply cancels.
        setItem(49, deleteShop, event -> {
            player.closeInventory();
            
            // Delete shop with chat confirmation
            plugin.getLanguageManager().send(player, "ext.admin2.delete-shop-warning");
            plugin.getLanguageManager().send(player, "ext.admin2.delete-confirm-prompt");
            
            MarketPlacePlus.getInstance().getChatInputManager().waitForInput(player, input -> {
                if (input.equalsIgnoreCase("CONFIRM")) {
                    if (plugin.getAdminManager().deletePlayerShop(shop.getIdAsUUID(), player)) {
                        plugin.getLanguageManager().send(player, "ext.admin2.shop-deleted-success");
                        new AdminShopsGUI(plugin, player, 1).open();
                        // Returning here skips reopening a details screen for a shop that was just
                        // deleted.
                        return;
                    } else {
                        plugin.getLanguageManager().send(player, "ext.admin2.shop-delete-failed");
                    }
                } else {
                    plugin.getLanguageManager().send(player, "ext.admin2.deletion-cancelled");
                }
                // Reached on a failed delete and on a cancel, and builds a new screen on the same
                // shop object.
                new AdminShopDetailsGUI(plugin, player, shop).open();
            });
        });
        
        // Teleport to shop
        ItemStack teleportButton = createItem(Material.ENDER_PEARL,
            "§d§lTeleport to Shop",
            "§7Teleport to chest location",
            "",
            "§eClick to teleport"
        );
        setItem(51, teleportButton, event -> {
            // Try to teleport to chest location first, then fall back to shop location
            Location tpLoc = null;
            // Prefers the chest. Its location is cloned before (0.5, 1, 0.5) is added, so the
            // shop's stored location is not moved, and the player lands centred on the block above
            // the chest with their current facing kept. The fallback shop location is used as
            // stored, including its yaw and pitch.
            if (shop.getChestLocation() != null) {
                Location chest = shop.getChestLocation();
                tpLoc = chest.clone().add(0.5, 1, 0.5); // Center of block above chest
                tpLoc.setYaw(player.getLocation().getYaw());
                tpLoc.setPitch(player.getLocation().getPitch());
            } else if (shop.getLocation() != null) {
                tpLoc = shop.getLocation();
            }
            
            if (tpLoc != null) {
                player.teleport(tpLoc);
                plugin.getLanguageManager().send(player, "ext.admin2.teleported-to", "shop", shop.getShopName());
                playSuccessSound();
            } else {
                plugin.getLanguageManager().send(player, "ext.admin2.shop-location-not-set");
                playErrorSound();
            }
        });
        
        // Manage owner
        ItemStack manageOwner = createItem(Material.PLAYER_HEAD,
            "§e§lManage Owner",
            "§7View owner profile",
            "§7Owner: §f" + shop.getOwnerName(),
            "",
            "§eClick to manage"
        );
        setItem(53, manageOwner, event -> {
            // Looks up the owner by UUID as an offline player, so the owner does not need to be
            // online.
            navigateTo(new AdminPlayerManageGUI(plugin, player, Bukkit.getOfflinePlayer(shop.getOwnerId())));
        });
        
        // Display shop items
        int slot = 10;
        // Items fill slots from 10 onward, skipping columns 0 and 8 of each row, and stop at slot
        // 44. At most 28 items are therefore shown, in 10–16, 19–25, 28–34 and 37–43, with no
        // paging for the rest. The map key identifies the item for the price lookup, removal and
        // price change.
        for (Map.Entry<Integer, ItemStack> entry : shop.getItemsAsItemStacks().entrySet()) {
            while (slot % 9 == 0 || slot % 9 == 8) slot++; // Skip edges
            if (slot >= 44) break; // Stop before bottom
            
            // Cloned so the admin lore is added to a copy and not to the stack taken from the
            // shop's map.
            ItemStack item = entry.getValue().clone();
            ItemMeta meta = item.getItemMeta();
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§7§m                    ");
            lore.add("§7Price: §a$" + String.format("%.2f", shop.getItemPrice(entry.getKey())));
            // Stock is the amount of the displayed stack, so a stack of 16 shows "Stock: 16".
            lore.add("§7Stock: §e" + item.getAmount());
            lore.add("");
            lore.add("§c§lAdmin Actions:");
            lore.add("§e§lLeft Click §7to remove item");
            lore.add("§e§lRight Click §7to change price");
            meta.setLore(lore);
            item.setItemMeta(meta);
            
            // isLeftClick is also true for shift-left, so any left-type click removes the item at
            // once, with no confirmation, and then saves the shop.
            setItem(slot, item, event -> {
                if (event.isLeftClick()) {
                    // Remove item
                    shop.removeItem(entry.getKey());
                    plugin.getShopManager().saveShop(shop);
                    plugin.getLanguageManager().send(player, "ext.admin2.item-removed");
                    playSuccessSound();
                    refresh();
                } else if (event.isRightClick()) {
                    // Change price
                    player.closeInventory();
                    plugin.getLanguageManager().send(player, "ext.admin2.item-price-prompt");
                    
                    // Parses the reply as a double and refuses zero and negatives, so "0" and "-5"
                    // get the greater-than-zero message and "abc" reaches the
                    // NumberFormatException branch. In every case a fresh details screen opens
                    // after the message.
                    MarketPlacePlus.getInstance().getChatInputManager().waitForInput(player, input -> {
                        try {
                            double newPrice = Double.parseDouble(input);
                            if (newPrice <= 0) {
                                plugin.getLanguageManager().send(player, "ext.admin2.price-greater-zero");
                            } else {
                                shop.setItemPrice(entry.getKey(), newPrice);
                                plugin.getShopManager().saveShop(shop);
                                plugin.getLanguageManager().send(player, "ext.admin2.price-updated");
                            }
                        } catch (NumberFormatException e) {
                            plugin.getLanguageManager().send(player, "ext.admin2.invalid-price-format");
                        }
                        new AdminShopDetailsGUI(plugin, player, shop).open();
                    });
                }
            });
            
            slot++;
        }
    }
}
