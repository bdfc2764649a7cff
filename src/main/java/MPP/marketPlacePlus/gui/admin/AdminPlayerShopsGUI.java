/*
 * Lists one player's shops for an admin in a four-row inventory, each shown as a chest with name,
 * description, item count, rating and location. Left-clicking a shop prints its items and prices
 * to chat; right-clicking deletes it through the admin manager and redraws. The shop list is read
 * on each draw and there is no paging, so only the shops that fit the two inner rows appear.
 */
package MPP.marketPlacePlus.gui.admin;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.gui.BaseGUI;
import MPP.marketPlacePlus.models.PlayerShop;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class AdminPlayerShopsGUI extends BaseGUI {

    private final MarketPlacePlus plugin;
    private final OfflinePlayer targetPlayer;
    private List<PlayerShop> playerShops;

    public AdminPlayerShopsGUI(MarketPlacePlus plugin, Player player, OfflinePlayer targetPlayer) {
        super(player, "§c§l" + targetPlayer.getName() + "'s Shops", 4);
        this.plugin = plugin;
        this.targetPlayer = targetPlayer;
    }

    @Override
    public void setupGUI() {
        // Read on every draw, so a deleted shop leaves the redrawn list.
        playerShops = plugin.getShopManager().getPlayerShops(targetPlayer.getUniqueId());
        fillBorder(Material.RED_STAINED_GLASS_PANE);

        // Back button
        ItemStack backButton = createItem(Material.BARRIER, "§cBack to Player",
                "§7Return to " + targetPlayer.getName() + "'s profile");
        // Bottom-left corner of the four-row inventory.
        setItem(27, backButton, e -> navigateTo(new AdminPlayerManageGUI(plugin, player, targetPlayer)));

        // With no shops, a single notice fills the centre and setup returns before the shop loop.
        if (playerShops.isEmpty()) {
            ItemStack noShops = createItem(Material.BARRIER, "§cNo Shops Found",
                    "§7This player doesn't", "§7own any shops");
            setItem(13, noShops, null);
            return;
        }

        // Shops fill slots 10–16, jump from 17 to 19 and fill 19–25. After 25 the next value is 26
        // and the loop stops, so at most 14 shops show and any later ones in the list are left
        // out.
        int slot = 10;
        for (PlayerShop shop : playerShops) {
            if (slot == 17) slot = 19;
            if (slot > 25) break;

            ItemStack shopItem = new ItemStack(Material.CHEST);
            ItemMeta meta = shopItem.getItemMeta();
            meta.setDisplayName("§e" + shop.getShopName());

            List<String> lore = new ArrayList<>();
            lore.add("§7" + shop.getDescription());
            lore.add("");
            lore.add("§7Items: §e" + shop.getItems().size());
            lore.add("§7Rating: " + shop.getFormattedRating());
            lore.add("§7Location: §f" + shop.getLocationString());
            lore.add("");
            lore.add("§c§lAdmin Actions:");
            lore.add("§e§lLeft Click §7to view items");
            lore.add("§c§lRight Click §7to delete shop");
            meta.setLore(lore);
            shopItem.setItemMeta(meta);

            setItem(slot, shopItem, e -> {
                if (e.isLeftClick()) {
                    plugin.getLanguageManager().send(player, "ext.admin2.shop-items-header", "shop", shop.getShopName());
                    // Each entry is keyed by its slot in the shop, and the same key looks up that
                    // item's price.
                    shop.getItemsAsItemStacks().forEach((itemSlot, item) -> {
                        plugin.getLanguageManager().send(player, "ext.admin2.shop-item-line",
                                "type", item.getType().toString(),
                                "count", String.valueOf(item.getAmount()),
                                "price", "$" + shop.getItemPrice(itemSlot));
                    });
                } else if (e.isRightClick()) {
                    // Deletion passes the acting admin to the admin manager; on success the
                    // refresh reads the shop list again, so the deleted chest disappears.
                    if (plugin.getAdminManager().deletePlayerShop(shop.getIdAsUUID(), player)) {
                        plugin.getLanguageManager().send(player, "ext.admin2.shop-deleted-success");
                        playSuccessSound();
                        refresh();
                    } else {
                        plugin.getLanguageManager().send(player, "ext.admin2.shop-delete-failed");
                        playErrorSound();
                    }
                }
            });

            slot++;
        }
    }
}
