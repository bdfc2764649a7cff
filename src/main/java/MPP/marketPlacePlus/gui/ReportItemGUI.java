/*
 * Lets a player report either an auction listing or a player shop, depending on which constructor
 * is used. Each constructor sets the report type, the target id and the reported player's id and
 * name, and leaves the other source null. setupGUI builds the preview from whichever of marketItem
 * or shop is set. Three reason tiles submit at once through submitReport with a fixed reason
 * string. The "other" tile closes the menu and takes a free-text description from chat before
 * calling the report manager.
 */
package MPP.marketPlacePlus.gui;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.lang.LanguageManager;
import MPP.marketPlacePlus.models.MarketItem;
import MPP.marketPlacePlus.models.PlayerShop;
import MPP.marketPlacePlus.models.Report;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GUI for reporting suspicious items or shops
 */
public class ReportItemGUI extends BaseGUI {
    private final MarketPlacePlus plugin;
    private final MarketItem marketItem;
    private final PlayerShop shop;
    /**
     * AUCTION when built from a listing and SHOP when built from a shop.
     */
    private final Report.ReportType reportType;
    private final String targetId;
    /**
     * The seller's or owner's UUID in string form, passed to the report manager as is.
     */
    private final String reportedId;
    private final String reportedName;
    
    // Constructor for reporting market items
    public ReportItemGUI(Player player, MarketPlacePlus plugin, MarketItem item) {
        super(player, LanguageManager.color(MarketPlacePlus.getInstance().getLanguageManager().get(player, "gui.report.listing-title")), 3);
        this.plugin = plugin;
        this.marketItem = item;
        this.shop = null;
        this.reportType = Report.ReportType.AUCTION;
        // For listings, the target is the listing id and the reported player is its seller.
        this.targetId = item.getId();
        this.reportedId = item.getSellerId().toString();
        this.reportedName = item.getSellerName();
    }
    
    // Constructor for reporting shops
    public ReportItemGUI(Player player, MarketPlacePlus plugin, PlayerShop shop) {
        super(player, LanguageManager.color(MarketPlacePlus.getInstance().getLanguageManager().get(player, "gui.report.shop-title")), 3);
        this.plugin = plugin;
        this.marketItem = null;
        this.shop = shop;
        this.reportType = Report.ReportType.SHOP;
        // For shops, the target is the shop id and the reported player is its owner.
        this.targetId = shop.getId();
        this.reportedId = shop.getOwnerId().toString();
        this.reportedName = shop.getOwnerName();
    }

    @Override
    public void setupGUI() {
        // Fill borders with red glass
        fillBorder(Material.RED_STAINED_GLASS_PANE);

        // Item/shop display at top
        ItemStack itemDisplay;
        if (marketItem != null) {
            // The listing's stack is cloned so the lore replaced below changes only this preview.
            itemDisplay = marketItem.getItemStack().clone();
            ItemMeta meta = itemDisplay.getItemMeta();
            // The preview's lore is replaced completely with the seller, the price and a notice.
            meta.setLore(Arrays.asList(
                "§7Seller: §e" + reportedName,
                "§7Price: §6" + plugin.getEconomyManager().formatMoney(marketItem.getPrice()),
                "",
                plugin.getLanguageManager().get(player, "gui.report.reporting-listing")
            ));
            itemDisplay.setItemMeta(meta);
        } else {
            itemDisplay = createItem(Material.CHEST, "§e" + shop.getShopName(), 
                "§7Owner: §e" + reportedName,
                "§7Items: §e" + shop.getItems().size(),
                "",
                plugin.getLanguageManager().get(player, "gui.report.reporting-shop")
            );
        }
        setItem(4, itemDisplay, null);

        // Report reasons
        // Scam/Misleading
        ItemStack scamReport = createItem(Material.BARRIER, plugin.getLanguageManager().get(player, "gui.report.scam-name"),
            "§7Report if:",
            "§7• Misleading item name",
            "§7• Hidden enchantments",
            "§7• Wrong item description",
            "§7• Overpriced common items",
            "",
            plugin.getLanguageManager().get(player, "gui.report.click-to-report")
        );
        // Reason strings are fixed English text, passed as they are, and are not run through the
        // language manager.
        setItem(10, scamReport, e -> submitReport("Scam / Misleading Item"));

        // Inappropriate
        ItemStack inappropriateReport = createItem(Material.NAME_TAG, plugin.getLanguageManager().get(player, "gui.report.inappropriate-name"),
            "§7Report if:",
            "§7• Offensive item names",
            "§7• Inappropriate descriptions",
            "§7• Harassment in lore",
            "§7• Discriminatory content",
            "",
            plugin.getLanguageManager().get(player, "gui.report.click-to-report")
        );
        setItem(12, inappropriateReport, e -> submitReport("Inappropriate Content"));

        // Exploit/Duped
        ItemStack exploitReport = createItem(Material.TNT, plugin.getLanguageManager().get(player, "gui.report.exploit-name"),
            "§7Report if:",
            "§7• Suspected duped items",
            "§7• Exploited items",
            "§7• Illegal enchantments",
            "§7• Glitched items",
            "",
            plugin.getLanguageManager().get(player, "gui.report.click-to-report")
        );
        setItem(14, exploitReport, e -> submitReport("Exploit / Duped Items"));

        // Other
        ItemStack otherReport = createItem(Material.PAPER, plugin.getLanguageManager().get(player, "gui.report.other-name"),
            "§7Report for any other",
            "§7marketplace violations",
            "",
            plugin.getLanguageManager().get(player, "gui.report.click-to-report")
        );
        // The menu is closed so the player can type the description in chat.
        setItem(16, otherReport, e -> {
            player.closeInventory();
            plugin.getLanguageManager().send(player, "report.describe-prompt");
            plugin.getChatInputManager().waitForInput(player, input -> {
                // A null or empty reply cancels the report.
                if (input == null || input.isEmpty()) {
                    plugin.getLanguageManager().send(player, "report.cancelled");
                    return;
                }
                
                // The reason is fixed as "Other Violation" and the typed text goes in as the
                // detail argument.
                boolean success = plugin.getReportManager().createReport(player, reportedId, reportedName, reportType, targetId,
                    "Other Violation", input);
                
                // When this fails nothing is sent or played, unlike submitReport, which plays the
                // error sound.
                if (success) {
                    plugin.getLanguageManager().send(player, "report.submitted");
                    playSuccessSound();
                }
            });
        });

        // Cancel button
        ItemStack cancelButton = createItem(Material.BARRIER, plugin.getLanguageManager().get(player, "general.cancel"), "§7Return without reporting");
        setItem(22, cancelButton, e -> {
            playClickSound();
            player.closeInventory();
        });
    }
    
    private void submitReport(String reason) {
        // The fixed reasons pass null as the detail, since no text is collected for them.
        boolean success = plugin.getReportManager().createReport(player, reportedId, reportedName, reportType, targetId, reason, null);
        
        if (success) {
            plugin.getLanguageManager().send(player, "report.submitted");
            plugin.getLanguageManager().send(player, "report.submitted-detail");
            playSuccessSound();
            // The menu closes only on success; after a failure it stays open so another reason can
            // be chosen.
            player.closeInventory();
        } else {
            playErrorSound();
        }
    }
}
