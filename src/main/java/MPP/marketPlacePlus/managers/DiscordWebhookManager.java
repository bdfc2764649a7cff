/*
 * Posts Discord webhook embeds for marketplace events: auction wins and instant buys, new
 * listings, new auctions, player shop sales and submitted reports. Each public send method reads
 * its config flags and webhook URL on the calling thread and, for all but reports, passes a
 * per-event key through checkCooldown. It then builds the embed and posts it on a
 * CompletableFuture thread. The cooldown map is the only state shared between calls. Private
 * helpers clean item names, format categories, remaining time and enchantment names, and pick
 * embed colours, so all embeds look alike.
 */
package MPP.marketPlacePlus.managers;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.models.MarketItem;
import MPP.marketPlacePlus.models.PlayerShop;
import MPP.marketPlacePlus.models.Report;
import MPP.marketPlacePlus.utils.ItemUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One instance serves every notification kind. Config values are read again on each call, so a
 * changed flag or URL takes effect on the next notification without building a new manager.
 */
public class DiscordWebhookManager {
    private final MarketPlacePlus plugin;
    /**
     * Maps a cooldown key to the epoch millisecond of the last accepted notification for that key.
     * It is a concurrent map so calls from different threads can read and write it at once, and it
     * is pruned only once it holds more than 1000 keys.
     */
    private final Map<String, Long> lastNotificationTime;
    private final long NOTIFICATION_COOLDOWN = 1000; // 1 second cooldown per key

    public DiscordWebhookManager(MarketPlacePlus plugin) {
        this.plugin = plugin;
        this.lastNotificationTime = new ConcurrentHashMap<>();
    }

    /**
     * Checks in order: discord.enabled (default false), notify-auction-sales (default true), a
     * non-empty URL, then the cooldown. This is the only send method that logs a warning on an
     * empty URL. The cooldown is recorded before the async post, so a post that later fails still
     * blocks the same item for one second.
     */
    public void sendAuctionSaleNotification(MarketItem item, Player buyer) {
        // Check if enabled
        if (!plugin.getConfig().getBoolean("discord.enabled", false)) {
            return;
        }

        if (!plugin.getConfig().getBoolean("discord.notify-auction-sales", true)) {
            return;
        }

        // The URL is read here on the calling thread, and the lambda below uses this captured
        // value, not a later config value.
        String webhookUrl = plugin.getConfig().getString("discord.webhook-url", "");
        if (webhookUrl.isEmpty()) {
            plugin.getLogger().warning("Discord webhook URL is empty!");
            return;
        }

        // Cooldown check
        if (!checkCooldown("auction_" + item.getId())) {
            return;
        }

        // Send asynchronously
        CompletableFuture.runAsync(() -> {
            // The embed is built and posted on the common pool thread that runAsync uses, so the
            // caller returns before any network work. Each exception, HTTP or otherwise, ends here
            // as a warning plus stack trace and is never rethrown; the returned future is dropped.
            try {
                JsonObject embed = createAuctionEmbed(item, buyer);
                sendWebhook(webhookUrl, embed);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to send Discord webhook: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * Same gate order as the auction sale method, with notify-new-listings as the feature flag. An
     * empty URL returns with no log.
     */
    public void sendListingNotification(MarketItem item, Player seller) {
        if (!plugin.getConfig().getBoolean("discord.enabled", false)) {
            return;
        }

        if (!plugin.getConfig().getBoolean("discord.notify-new-listings", true)) {
            return;
        }

        String webhookUrl = plugin.getConfig().getString("discord.webhook-url", "");
        if (webhookUrl.isEmpty()) return;

        // The "listing_" prefix keeps this key apart from the sale and auction-creation keys, so
        // one item id can send one notice of each kind within the same second.
        if (!checkCooldown("listing_" + item.getId())) {
            return;
        }

        CompletableFuture.runAsync(() -> {
            try {
                JsonObject embed = createListingEmbed(item, seller);
                sendWebhook(webhookUrl, embed);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to send Discord webhook: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * Gated by notify-new-auctions and rate-limited under its own "auction_create_" key. Otherwise
     * it follows the same path as the listing method.
     */
    public void sendAuctionCreatedNotification(MarketItem item, Player seller) {
    if (!plugin.getConfig().getBoolean("discord.enabled", false)) {
        return;
    }

    if (!plugin.getConfig().getBoolean("discord.notify-new-auctions", true)) {
        return;
    }

    String webhookUrl = plugin.getConfig().getString("discord.webhook-url", "");
    if (webhookUrl.isEmpty()) return;

    if (!checkCooldown("auction_create_" + item.getId())) {
        return;
    }

    CompletableFuture.runAsync(() -> {
        try {
            JsonObject embed = createAuctionCreatedEmbed(item, seller);
            sendWebhook(webhookUrl, embed);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to send Discord webhook: " + e.getMessage());
            e.printStackTrace();
        }
    });
}

    /**
     * Unlike the market item methods, the caller passes in the sold stack, the total price and the
     * amount, so the embed shows this one purchase rather than a stored listing.
     */
    public void sendShopSaleNotification(PlayerShop shop, Player buyer, ItemStack item, double price, int amount) {
        if (!plugin.getConfig().getBoolean("discord.enabled", false)) return;
        if (!plugin.getConfig().getBoolean("discord.notify-shop-sales", true)) return;

        String webhookUrl = plugin.getConfig().getString("discord.webhook-url", "");
        if (webhookUrl.isEmpty()) return;

        // The key combines shop id, buyer UUID and material. If the same buyer buys the same
        // material from the same shop twice within 1000 ms, the second notice is dropped; a
        // different material or buyer still passes.
        String cooldownKey = "shop_" + shop.getId() + "_" + buyer.getUniqueId() + "_" + item.getType();
        if (!checkCooldown(cooldownKey)) {
            return;
        }

        // This catch logs only the message, with no stack trace, unlike the three market item
        // methods.
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject embed = createShopEmbed(shop, buyer, item, price, amount);
                sendWebhook(webhookUrl, embed);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to send Discord webhook: " + e.getMessage());
            }
        });
    }

    /**
     * Serves both sale kinds. isAuction switches the title, the price label and the sale type
     * text, while the shown price is always item.getPrice(). The seller comes from the item, and
     * the buyer from the Player argument.
     */
    private JsonObject createAuctionEmbed(MarketItem item, Player buyer) {
        JsonObject embed = new JsonObject();

        // Title
        embed.addProperty("title", item.isAuction() ? "\ud83c\udf89 Auction Won!" : "\ud83d\udcb8 Item Sold!");

        // Color
        embed.addProperty("color", getEmbedColor("auction"));

        // Timestamp
        embed.addProperty("timestamp", Instant.now().toString());

        // Description
        embed.addProperty("description",
                String.format("**%s** has purchased an item from **%s**!",
                        buyer.getName(), item.getSellerName()));

        JsonArray fields = new JsonArray();

        // Item field
        JsonObject itemField = new JsonObject();
        itemField.addProperty("name", "\ud83d\udce6 Item");
        // Triple backticks make Discord show the value as a code block, which also keeps Markdown
        // characters in item names from rendering.
        itemField.addProperty("value", "```" + getItemDisplayName(item.getItemStack()) + "```");
        itemField.addProperty("inline", true);
        fields.add(itemField);

        // Amount field
        JsonObject amountField = new JsonObject();
        amountField.addProperty("name", "\ud83d\udcca Amount");
        amountField.addProperty("value", "```" + item.getItemStack().getAmount() + "x```");
        amountField.addProperty("inline", true);
        fields.add(amountField);

        // Price field
        JsonObject priceField = new JsonObject();
        priceField.addProperty("name", "\ud83d\udcb0 " + (item.isAuction() ? "Final Bid" : "Price"));
        // Money text comes from the plugin's economy manager, so it uses the same currency format
        // the server shows in game.
        priceField.addProperty("value", "```" + plugin.getEconomyManager().formatMoney(item.getPrice()) + "```");
        priceField.addProperty("inline", true);
        fields.add(priceField);

        // Seller field
        JsonObject sellerField = new JsonObject();
        sellerField.addProperty("name", "\ud83d\udce4 Seller");
        sellerField.addProperty("value", "```" + item.getSellerName() + "```");
        sellerField.addProperty("inline", true);
        fields.add(sellerField);

        // Buyer field
        JsonObject buyerField = new JsonObject();
        buyerField.addProperty("name", "\ud83d\udce5 Buyer");
        buyerField.addProperty("value", "```" + buyer.getName() + "```");
        buyerField.addProperty("inline", true);
        fields.add(buyerField);

        // Sale type field
        JsonObject typeField = new JsonObject();
        typeField.addProperty("name", "\ud83c\udff7\ufe0f Sale Type");
        typeField.addProperty("value", item.isAuction() ? "**Auction** \ud83d\udd28" : "**Instant Buy** \ud83d\uded2");
        typeField.addProperty("inline", true);
        fields.add(typeField);

        // Enchantments & Lore
        ItemMeta meta = item.getItemStack().getItemMeta();
        // Enchantment and lore fields are added only when the stack has meta; their order puts
        // them after the six fixed fields.
        if (meta != null) {
            // Enchantments
            if (!meta.getEnchants().isEmpty()) {
                StringBuilder enchants = new StringBuilder();
                // Each entry becomes one line, such as "• " plus the readable name plus " **5**"
                // for level 5. Unlike lore, this field has no length check.
                for (Map.Entry<Enchantment, Integer> entry : meta.getEnchants().entrySet()) {
                    if (enchants.length() > 0) enchants.append("\n");
                    enchants.append("\u2022 ").append(beautifyEnchantment(entry.getKey()))
                            .append(" **").append(entry.getValue()).append("**");
                }
                JsonObject enchantField = new JsonObject();
                enchantField.addProperty("name", "\u2728 Enchantments");
                enchantField.addProperty("value", enchants.toString());
                enchantField.addProperty("inline", false);
                fields.add(enchantField);
            }

            // Lore (if exists and not too long)
            if (meta.hasLore() && meta.getLore() != null && !meta.getLore().isEmpty()) {
                StringBuilder lore = new StringBuilder();
                for (String line : meta.getLore()) {
                    if (lore.length() > 0) lore.append("\n");
                    // Remove color codes
                    String cleanLine = line.replaceAll("\u00a7[0-9a-fk-or]", "");
                    // Lines that are blank after cleaning get no marker, and a lore made only of
                    // blank lines leaves the builder empty, so the field is skipped.
                    if (!cleanLine.trim().isEmpty()) {
                        lore.append("\u203a ").append(cleanLine);
                    }
                }
                // If the cleaned lore and the six backticks around it pass Discord's 1024-character
                // field limit, the whole field is left out rather than cut short.
                if (lore.length() > 0 && lore.length() <= 1018) {
                    JsonObject loreField = new JsonObject();
                    loreField.addProperty("name", "\ud83d\udccb Item Details");
                    loreField.addProperty("value", "```" + lore.toString() + "```");
                    loreField.addProperty("inline", false);
                    fields.add(loreField);
                }
            }
        }

        embed.add("fields", fields);

        // Footer
        JsonObject footer = new JsonObject();
        // The server-name key defaults to "Server" when it is missing from config.
        footer.addProperty("text", "MarketPlace+ | " + plugin.getConfig().getString("server-name", "Server"));
        embed.add("footer", footer);

        return embed;
    }

    /**
     * Differs from the sale embed by taking the seller from the Player argument, adding category
     * and expiry fields, and leaving out lore.
     */
    private JsonObject createListingEmbed(MarketItem item, Player seller) {
        JsonObject embed = new JsonObject();

        // Title
        embed.addProperty("title", "\ud83d\udce2 New Market Listing!");

        // Color
        embed.addProperty("color", getEmbedColor("listing"));

        // Timestamp
        embed.addProperty("timestamp", Instant.now().toString());

        // Description
        embed.addProperty("description",
                String.format("**%s** has listed an item for sale!", seller.getName()));

        JsonArray fields = new JsonArray();

        // Item field
        JsonObject itemField = new JsonObject();
        itemField.addProperty("name", "\ud83d\udce6 Item");
        itemField.addProperty("value", "```" + getItemDisplayName(item.getItemStack()) + "```");
        itemField.addProperty("inline", true);
        fields.add(itemField);

        // Amount field
        JsonObject amountField = new JsonObject();
        amountField.addProperty("name", "\ud83d\udcca Amount");
        amountField.addProperty("value", "```" + item.getItemStack().getAmount() + "x```");
        amountField.addProperty("inline", true);
        fields.add(amountField);

        // Price field
        JsonObject priceField = new JsonObject();
        priceField.addProperty("name", "\ud83d\udcb0 Price");
        priceField.addProperty("value", "```" + plugin.getEconomyManager().formatMoney(item.getPrice()) + "```");
        priceField.addProperty("inline", true);
        fields.add(priceField);

        // Seller field
        JsonObject sellerField = new JsonObject();
        sellerField.addProperty("name", "\ud83d\udc64 Seller");
        sellerField.addProperty("value", "```" + seller.getName() + "```");
        sellerField.addProperty("inline", true);
        fields.add(sellerField);

        // Category field
        JsonObject categoryField = new JsonObject();
        categoryField.addProperty("name", "\ud83c\udff7\ufe0f Category");
        // The category is not put in a code block, so its emoji and text render directly.
        // formatCategory needs a non-null category.
        categoryField.addProperty("value", formatCategory(item.getCategory()));
        categoryField.addProperty("inline", true);
        fields.add(categoryField);

        // Expiry field
        JsonObject expiresField = new JsonObject();
        expiresField.addProperty("name", "\u23f0 Expires In");
        // The remaining time is measured at build time on the async thread, and it shows "Expired"
        // if the expiry has already passed.
        expiresField.addProperty("value", "```" + formatTimeRemaining(item.getExpiryTime()) + "```");
        expiresField.addProperty("inline", true);
        fields.add(expiresField);

        // Enchantments (if any)
        ItemMeta meta = item.getItemStack().getItemMeta();
        if (meta != null && !meta.getEnchants().isEmpty()) {
            StringBuilder enchants = new StringBuilder();
            for (Map.Entry<Enchantment, Integer> entry : meta.getEnchants().entrySet()) {
                if (enchants.length() > 0) enchants.append("\n");
                enchants.append("\u2022 ").append(beautifyEnchantment(entry.getKey()))
                        .append(" **").append(entry.getValue()).append("**");
            }
            JsonObject enchantField = new JsonObject();
            enchantField.addProperty("name", "\u2728 Enchantments");
            enchantField.addProperty("value", enchants.toString());
            enchantField.addProperty("inline", false);
            fields.add(enchantField);
        }

        embed.add("fields", fields);

        // Footer
        JsonObject footer = new JsonObject();
        footer.addProperty("text", "MarketPlace+ | " + plugin.getConfig().getString("server-name", "Server"));
        embed.add("footer", footer);

        return embed;
    }

    /**
     * Shows the starting bid and minimum increment instead of a price.
     */
    private JsonObject createAuctionCreatedEmbed(MarketItem item, Player seller) {
    JsonObject embed = new JsonObject();

    // Title
    embed.addProperty("title", "\ud83d\udd28 New Auction Started!");

    // Color (Orange for auctions)
    embed.addProperty("color", getEmbedColor("auction_new"));

    // Timestamp
    embed.addProperty("timestamp", Instant.now().toString());

    // Description
    embed.addProperty("description", 
        String.format("**%s** has started a new auction! Place your bids now!", seller.getName()));

    JsonArray fields = new JsonArray();

    // Item field
    JsonObject itemField = new JsonObject();
    itemField.addProperty("name", "\ud83d\udce6 Item");
    itemField.addProperty("value", "```" + getItemDisplayName(item.getItemStack()) + "```");
    itemField.addProperty("inline", true);
    fields.add(itemField);

    // Amount field
    JsonObject amountField = new JsonObject();
    amountField.addProperty("name", "\ud83d\udcca Amount");
    amountField.addProperty("value", "```" + item.getItemStack().getAmount() + "x```");
    amountField.addProperty("inline", true);
    fields.add(amountField);

    // Starting bid field
    JsonObject startingBidField = new JsonObject();
    startingBidField.addProperty("name", "\ud83d\udcb5 Starting Bid");
    startingBidField.addProperty("value", "```" + 
        plugin.getEconomyManager().formatMoney(item.getStartingBid()) + "```");
    startingBidField.addProperty("inline", true);
    fields.add(startingBidField);

    // Min bid increment field
    JsonObject bidIncrementField = new JsonObject();
    bidIncrementField.addProperty("name", "\ud83d\udcc8 Min Increment");
    bidIncrementField.addProperty("value", "```" + 
        plugin.getEconomyManager().formatMoney(item.getBidIncrement()) + "```");
    bidIncrementField.addProperty("inline", true);
    fields.add(bidIncrementField);

    // Auctioneer field
    JsonObject sellerField = new JsonObject();
    sellerField.addProperty("name", "\ud83d\udc64 Auctioneer");
    sellerField.addProperty("value", "```" + seller.getName() + "```");
    sellerField.addProperty("inline", true);
    fields.add(sellerField);

    // Duration field
    JsonObject durationField = new JsonObject();
    durationField.addProperty("name", "\u23f0 Duration");
    // This is the time from now until expiry when the embed is built, not the configured auction
    // length, so a delayed post shows a shorter duration.
    durationField.addProperty("value", "```" + formatTimeRemaining(item.getExpiryTime()) + "```");
    durationField.addProperty("inline", true);
    fields.add(durationField);

    // Enchantments (if any)
    ItemMeta meta = item.getItemStack().getItemMeta();
    if (meta != null && !meta.getEnchants().isEmpty()) {
        StringBuilder enchants = new StringBuilder();
        for (Map.Entry<Enchantment, Integer> entry : meta.getEnchants().entrySet()) {
            if (enchants.length() > 0) enchants.append("\n");
            enchants.append("\u2022 ").append(beautifyEnchantment(entry.getKey()))
                    .append(" **").append(entry.getValue()).append("**");
        }
        JsonObject enchantField = new JsonObject();
        enchantField.addProperty("name", "\u2728 Enchantments");
        enchantField.addProperty("value", enchants.toString());
        enchantField.addProperty("inline", false);
        fields.add(enchantField);
    }

    embed.add("fields", fields);

    // Footer
    JsonObject footer = new JsonObject();
    footer.addProperty("text", "MarketPlace+ | " + plugin.getConfig().getString("server-name", "Server"));
    embed.add("footer", footer);

    return embed;
}

    /**
     * Values here are plain text without code blocks, and the embed has no description. The price
     * argument is the total for the whole purchase.
     */
    private JsonObject createShopEmbed(PlayerShop shop, Player buyer, ItemStack item, double price, int amount) {
        JsonObject embed = new JsonObject();

        embed.addProperty("title", "Player Shop Sale!");
        embed.addProperty("color", getEmbedColor("shop"));
        embed.addProperty("timestamp", Instant.now().toString());

        JsonArray fields = new JsonArray();

        // Item field
        JsonObject itemField = new JsonObject();
        itemField.addProperty("name", "Item");
        itemField.addProperty("value", getItemDisplayName(item));
        itemField.addProperty("inline", true);
        fields.add(itemField);

        // Amount field
        JsonObject amountField = new JsonObject();
        amountField.addProperty("name", "Amount");
        amountField.addProperty("value", String.valueOf(amount));
        amountField.addProperty("inline", true);
        fields.add(amountField);

        // Total price field
        JsonObject priceField = new JsonObject();
        priceField.addProperty("name", "Total Price");
        priceField.addProperty("value", plugin.getEconomyManager().formatMoney(price));
        priceField.addProperty("inline", true);
        fields.add(priceField);

        // Shop field
        JsonObject shopField = new JsonObject();
        shopField.addProperty("name", "Shop");
        shopField.addProperty("value", shop.getShopName());
        shopField.addProperty("inline", true);
        fields.add(shopField);

        // Owner field
        JsonObject ownerField = new JsonObject();
        ownerField.addProperty("name", "Shop Owner");
        ownerField.addProperty("value", shop.getOwnerName());
        ownerField.addProperty("inline", true);
        fields.add(ownerField);

        // Buyer field
        JsonObject buyerField = new JsonObject();
        buyerField.addProperty("name", "Buyer");
        buyerField.addProperty("value", buyer.getName());
        buyerField.addProperty("inline", true);
        fields.add(buyerField);

        // Unit price field
        JsonObject unitPriceField = new JsonObject();
        unitPriceField.addProperty("name", "Price per Item");
        // The unit price is the total divided by the amount, so 64.0 for 16 items shows as 4.0
        // each. Because this is double division, an amount of 0 gives Infinity or NaN instead of
        // throwing.
        unitPriceField.addProperty("value", plugin.getEconomyManager().formatMoney(price / amount));
        unitPriceField.addProperty("inline", true);
        fields.add(unitPriceField);

        // Enchantments (if any)
        ItemMeta meta = item.getItemMeta();
        if (meta != null && !meta.getEnchants().isEmpty()) {
            StringBuilder enchants = new StringBuilder();
            for (Map.Entry<Enchantment, Integer> entry : meta.getEnchants().entrySet()) {
                if (enchants.length() > 0) enchants.append("\n");
                enchants.append("\u2022 ").append(beautifyEnchantment(entry.getKey()))
                        .append(" **").append(entry.getValue()).append("**");
            }
            JsonObject enchantField = new JsonObject();
            enchantField.addProperty("name", "\u2728 Enchantments");
            enchantField.addProperty("value", enchants.toString());
            enchantField.addProperty("inline", false);
            fields.add(enchantField);
        }

        embed.add("fields", fields);

        JsonObject footer = new JsonObject();
        footer.addProperty("text", "MarketPlace+ | " + plugin.getConfig().getString("server-name", "Server"));
        embed.add("footer", footer);

        return embed;
    }

    /**
     * Wraps a single embed in the "embeds" array together with a username and an optional avatar,
     * then posts it and blocks until Discord answers. A malformed URL or a connection failure
     * throws IOException, which the callers' catch blocks log.
     */
    private void sendWebhook(String webhookUrl, JsonObject embed) throws IOException {
        URL url = new URL(webhookUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);

        // Create payload
        JsonObject payload = new JsonObject();
        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        payload.add("embeds", embeds);

        // Add username and avatar if configured
        payload.addProperty("username", plugin.getConfig().getString("discord.bot-name", "MarketPlace+"));
        String avatarUrl = plugin.getConfig().getString("discord.bot-avatar", "");
        if (!avatarUrl.isEmpty()) {
            payload.addProperty("avatar_url", avatarUrl);
        }

        // Send request
        try (OutputStream os = connection.getOutputStream()) {
            // The payload is encoded as UTF-8 so the emoji in titles and field names are sent as
            // correct bytes.
            byte[] input = payload.toString().getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
        }

        // Check response
        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
            plugin.getLogger().warning("Discord webhook returned response code: " + responseCode);

            // Read error response
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    connection.getErrorStream() != null ? connection.getErrorStream() : connection.getInputStream()))) {
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                plugin.getLogger().warning("Discord response: " + response.toString());
            } catch (Exception e) {
                plugin.getLogger().warning("Could not read Discord response: " + e.getMessage());
            }
        }

        // The connection is closed only after the response code and any error body have been read.
        connection.disconnect();
    }

    /**
     * Returns false if the key was accepted less than NOTIFICATION_COOLDOWN ms ago; otherwise it
     * records now and returns true. Example: accepted at 10000, a call at 10600 differs by 600 and
     * is refused, with no update; a call at 11000 differs by exactly 1000 and is accepted. Refused
     * calls never extend the window.
     */
    private boolean checkCooldown(String key) {
        long currentTime = System.currentTimeMillis();
        Long lastTime = lastNotificationTime.get(key);

        if (lastTime != null && (currentTime - lastTime) < NOTIFICATION_COOLDOWN) {
            return false; // Cooldown active
        }

        lastNotificationTime.put(key, currentTime);

        // Clean up old entries
        cleanupOldCooldowns();

        return true; // Can send notification
    }

    /**
     * Runs only when the map holds more than 1000 keys, then removes entries older than five
     * minutes. If every entry is newer, the map stays above the threshold, and the full scan
     * repeats on each accepted call.
     */
    private void cleanupOldCooldowns() {
        if (lastNotificationTime.size() > 1000) {
            long cutoffTime = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5);
            lastNotificationTime.entrySet().removeIf(entry -> entry.getValue() < cutoffTime);
        }
    }

    /**
     * ItemUtils supplies the name, and colour codes are stripped with the same pattern used for
     * lore. The contains check skips the regex when no section sign is present.
     */
    private String getItemDisplayName(ItemStack item) {
        String name = ItemUtils.getItemName(item);
        // Remove Minecraft color codes
        if (name.contains("\u00a7")) {
            name = name.replaceAll("\u00a7[0-9a-fk-or]", "");
        }
        return name;
    }

    /**
     * Known category constants map to fixed labels. Any other value gets a generic label with
     * underscores turned into spaces, so "CUSTOM_STUFF" shows as "CUSTOM STUFF". A null category
     * makes the string switch throw NullPointerException.
     */
    private String formatCategory(String category) {
        switch (category) {
            case "WEAPONS_TOOLS": return "\u2694\ufe0f Weapons & Tools";
            case "ARMOR": return "\ud83d\udee1\ufe0f Armor";
            case "CONSUMABLES": return "\ud83c\udf4e Consumables";
            case "BLOCKS": return "\ud83e\uddf1 Blocks";
            case "MATERIALS": return "\ud83d\udce6 Materials";
            case "DECORATIVE": return "\ud83c\udfa8 Decorative";
            case "REDSTONE": return "\ud83d\udd34 Redstone";
            case "SPECIAL_ITEMS": return "\u2728 Special Items";
            case "ENCHANTED_BOOKS": return "\ud83d\udcda Enchanted Books";
            default: return "\ud83d\udccb " + category.replace("_", " ");
        }
    }

    /**
     * Both times are in the system default zone, so the expiry must be stored in that same local
     * time. An expiry equal to now is not after it and falls through to "<1m".
     */
    private String formatTimeRemaining(LocalDateTime expiryTime) {
        LocalDateTime now = LocalDateTime.now();
        if (now.isAfter(expiryTime)) {
            return "Expired";
        }

        Duration duration = Duration.between(now, expiryTime);
        // Example: 1 day 3 h 20 min left gives toDays 1, toHours 27 % 24 = 3 and minutes 20, which
        // prints "1d 3h". Minutes are dropped once days are shown, and under a minute prints
        // "<1m".
        long days = duration.toDays();
        long hours = duration.toHours() % 24;
        long minutes = duration.toMinutes() % 60;

        if (days > 0) {
            return String.format("%dd %dh", days, hours);
        } else if (hours > 0) {
            return String.format("%dh %dm", hours, minutes);
        } else if (minutes > 0) {
            return String.format("%dm", minutes);
        } else {
            return "<1m";
        }
    }

    /**
     * Uses only the key part of the namespaced key, so the namespace never appears. Underscores
     * become spaces and each word is title-cased, so "fire_aspect" becomes "Fire Aspect".
     */
    private String beautifyEnchantment(Enchantment enchantment) {
        String name = enchantment.getKey().getKey();
        name = name.replace("_", " ");

        // Capitalize each word
        StringBuilder result = new StringBuilder();
        for (String word : name.split(" ")) {
            if (result.length() > 0) result.append(" ");
            result.append(word.substring(0, 1).toUpperCase())
                    .append(word.substring(1).toLowerCase());
        }

        return result.toString();
    }

    /**
     * The type is lowercased first, so "AUCTION" matches too. Unknown types get the default value
     * instead of throwing.
     */
    private int getEmbedColor(String type) {
        // Colors in decimal format
        switch (type.toLowerCase()) {
            case "auction": return 9055202;
            case "auction_new": return 16753920; // Orange
            case "shop": return 3329330;
            case "listing": return 1974815;
            default: return 4278245;
        }
    }

    /**
     * Gated by send-reports, which defaults to false, unlike the market flags. There is no
     * cooldown here, so each submitted report is posted.
     */
    public void sendReportNotification(Report report) {
        if (!plugin.getConfig().getBoolean("discord.enabled", false)) {
            return;
        }

        if (!plugin.getConfig().getBoolean("discord.send-reports", false)) {
            return;
        }

        // A missing report-webhook-url falls back to the main webhook URL, so reports can go to a
        // separate channel or share the market one.
        String webhookUrl = plugin.getConfig().getString("discord.report-webhook-url", 
            plugin.getConfig().getString("discord.webhook-url", ""));

        if (webhookUrl.isEmpty()) {
            return;
        }

        CompletableFuture.runAsync(() -> {
            try {
                JsonObject embed = createReportEmbed(report);
                sendWebhook(webhookUrl, embed);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to send report webhook: " + e.getMessage());
            }
        });
    }

    /**
     * Uses a fixed colour rather than getEmbedColor and its own footer without the server name.
     */
    private JsonObject createReportEmbed(Report report) {
        JsonObject embed = new JsonObject();

        embed.addProperty("title", "\ud83d\udea8 New Report Submitted");
        embed.addProperty("color", 0xE74C3C); // Red
        embed.addProperty("timestamp", Instant.now().toString());

        JsonArray fields = new JsonArray();

        // Reporter field
        JsonObject reporterField = new JsonObject();
        reporterField.addProperty("name", "\ud83d\udc64 Reporter");
        reporterField.addProperty("value", "```" + report.getReporterName() + "```");
        reporterField.addProperty("inline", true);
        fields.add(reporterField);

        // Reported player field
        JsonObject reportedField = new JsonObject();
        reportedField.addProperty("name", "\u26a0\ufe0f Reported Player");
        reportedField.addProperty("value", "```" + report.getReportedName() + "```");
        reportedField.addProperty("inline", true);
        fields.add(reportedField);

        // Report type field
        JsonObject typeField = new JsonObject();
        typeField.addProperty("name", "\ud83d\udccb Report Type");
        typeField.addProperty("value", "```" + report.getReportType().name() + "```");
        typeField.addProperty("inline", true);
        fields.add(typeField);

        // Reason field
        JsonObject reasonField = new JsonObject();
        reasonField.addProperty("name", "\ud83d\udcdd Reason");
        // The reason is not in a code block, so any Markdown in it is rendered by Discord.
        reasonField.addProperty("value", report.getReason());
        reasonField.addProperty("inline", false);
        fields.add(reasonField);

        // Details field (if any)
        if (report.getDetails() != null && !report.getDetails().isEmpty()) {
            JsonObject detailsField = new JsonObject();
            detailsField.addProperty("name", "\ud83d\udcc4 Additional Details");
            detailsField.addProperty("value", "```" + report.getDetails() + "```");
            detailsField.addProperty("inline", false);
            fields.add(detailsField);
        }

        // Report ID field
        JsonObject idField = new JsonObject();
        idField.addProperty("name", "\ud83c\udd94 Report ID");
        // Only the first eight characters of the ID are shown, so the ID must be at least eight
        // characters long or substring throws and the report is not posted.
        idField.addProperty("value", "`" + report.getId().substring(0, 8) + "`");
        idField.addProperty("inline", true);
        fields.add(idField);

        embed.add("fields", fields);

        JsonObject footer = new JsonObject();
        footer.addProperty("text", "MarketPlacePlus Report System");
        embed.add("footer", footer);

        return embed;
    }
}
