/*
 * Delivers player-facing messages as chat lines, action-bar text, titles, boss bars and sounds.
 * Each is switched on or off by keys under notifications in the plugin config, which are read
 * again on every call. The typed notify methods fetch localized text from the language manager and
 * then combine sendTitle, sendBossBar, sendActionBar and sendNotification. Boss bars are tracked
 * per player, so a new one replaces the old, and a per-tick scheduler task drains and removes
 * timed bars. A separate map holds cooldown timestamps per player and key, and cleanup clears both
 * maps.
 */
package MPP.marketPlacePlus.managers;

import MPP.marketPlacePlus.MarketPlacePlus;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class NotificationManager {
    
    private final MarketPlacePlus plugin;
    /**
     * Holds at most one tracked bar per player UUID; sendBossBar hides the old entry before
     * replacing it.
     */
    private final Map<UUID, BossBar> activeBossBars;
    /**
     * Keyed by player UUID, a colon and the caller's cooldown key, holding the millisecond time of
     * the last accepted action; entries stay until cleanup.
     */
    private final Map<String, Long> cooldowns;
    
    /**
     * Pairs a boss-bar color with a sound; the color is used only by sendBossBar, and the sound
     * only by sendNotification and sendTitle.
     */
    public enum NotificationType {
        SUCCESS(BarColor.GREEN, Sound.ENTITY_PLAYER_LEVELUP),
        ERROR(BarColor.RED, Sound.ENTITY_VILLAGER_NO),
        WARNING(BarColor.YELLOW, Sound.BLOCK_NOTE_BLOCK_PLING),
        INFO(BarColor.BLUE, Sound.BLOCK_NOTE_BLOCK_CHIME),
        MONEY(BarColor.GREEN, Sound.ENTITY_EXPERIENCE_ORB_PICKUP),
        AUCTION_WIN(BarColor.GREEN, Sound.UI_TOAST_CHALLENGE_COMPLETE),
        AUCTION_OUTBID(BarColor.RED, Sound.ENTITY_VILLAGER_HURT),
        SHOP_SALE(BarColor.GREEN, Sound.ENTITY_VILLAGER_YES),
        ITEM_COLLECTED(BarColor.BLUE, Sound.ENTITY_ITEM_PICKUP);
        
        private final BarColor color;
        private final Sound sound;
        
        NotificationType(BarColor color, Sound sound) {
            this.color = color;
            this.sound = sound;
        }
    }
    
    public NotificationManager(MarketPlacePlus plugin) {
        this.plugin = plugin;
        this.activeBossBars = new ConcurrentHashMap<>();
        this.cooldowns = new ConcurrentHashMap<>();
    }
    
    public void sendNotification(Player player, String message, NotificationType type) {
        // With notifications turned off, the message still arrives as plain chat, whatever the
        // separate chat toggle says.
        if (!plugin.getConfig().getBoolean("notifications.enabled", true)) {
            player.sendMessage(message);
            return;
        }
        
        // Chat message
        if (plugin.getConfig().getBoolean("notifications.chat", true)) {
            player.sendMessage(message);
        }
        
        // Action bar
        if (plugin.getConfig().getBoolean("notifications.action-bar", true)) {
            sendActionBar(player, message);
        }
        
        // Sound
        if (plugin.getConfig().getBoolean("notifications.sound", true)) {
            playSound(player, type.sound);
        }
    }
    
    public void sendTitle(Player player, String title, String subtitle, NotificationType type) {
        if (!plugin.getConfig().getBoolean("notifications.titles", true)) {
            return;
        }
        
        // Timings are in server ticks at 20 per second, so the defaults give half a second of fade
        // in, three seconds on screen and half a second of fade out.
        int fadeIn = plugin.getConfig().getInt("notifications.title-fade-in", 10);
        int stay = plugin.getConfig().getInt("notifications.title-stay", 60);
        int fadeOut = plugin.getConfig().getInt("notifications.title-fade-out", 10);
        
        player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
        
        if (plugin.getConfig().getBoolean("notifications.sound", true)) {
            playSound(player, type.sound);
        }
    }
    
    public void sendBossBar(Player player, String message, NotificationType type, int durationSeconds) {
        if (!plugin.getConfig().getBoolean("notifications.boss-bar", true)) {
            // When boss bars are disabled, the text falls back to a chat line and no bar or task
            // is created.
            player.sendMessage(message);
            return;
        }
        
        // Remove existing boss bar
        removeBossBar(player);
        
        BossBar bossBar = Bukkit.createBossBar(message, type.color, BarStyle.SOLID);
        // The bar starts full and is recorded so that a later call or removeBossBar can find it
        // and hide it.
        bossBar.addPlayer(player);
        bossBar.setProgress(1.0);
        
        activeBossBars.put(player.getUniqueId(), bossBar);
        
        // Auto-remove after duration
        if (durationSeconds > 0) {
            // Calculate decrement so it reaches 0 at the right time
            int totalTicks = durationSeconds * 20;
            // For 5 seconds this is 100 ticks and 0.01 per tick, so the bar empties after about
            // 100 runs of the task, which starts one tick later and repeats every tick.
            final double decrementAmount = 1.0 / totalTicks;
            
            Bukkit.getScheduler().runTaskTimer(plugin, new java.util.function.Consumer<BukkitTask>() {
                @Override
                public void accept(BukkitTask task) {
                    double progress = bossBar.getProgress();
                    progress -= decrementAmount;
                    
                    // The task ends when the bar empties or the player logs off, so it never runs
                    // forever. It takes down only its own bar, not a newer one shown since.
                    if (progress <= 0 || !player.isOnline()) {
                        activeBossBars.remove(player.getUniqueId(), bossBar);
                        bossBar.removeAll();
                        task.cancel();
                    } else {
                        bossBar.setProgress(progress);
                    }
                }
            }, 1L, 1L);
        }
    }
    
    public void sendActionBar(Player player, String message) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
    }
    
    public void playSound(Player player, Sound sound) {
        // Volume and pitch are read from config on each call and narrowed to float.
        float volume = (float) plugin.getConfig().getDouble("notifications.sound-volume", 1.0);
        float pitch = (float) plugin.getConfig().getDouble("notifications.sound-pitch", 1.0);
        player.playSound(player.getLocation(), sound, volume, pitch);
    }
    
    public void removeBossBar(Player player) {
        // Removing the entry from the map first means a drain task still running for this bar
        // finds no matching entry when it finishes.
        BossBar bossBar = activeBossBars.remove(player.getUniqueId());
        if (bossBar != null) {
            bossBar.removeAll();
        }
    }
    
    public void removeAllBossBars() {
        // Hides every tracked bar, then empties the map; drain tasks already scheduled keep
        // running until their bars empty or their players leave.
        activeBossBars.values().forEach(BossBar::removeAll);
        activeBossBars.clear();
    }
    
    // Specific notification types
    public void notifySale(Player seller, Player buyer, String itemName, double price) {
        // The seller gets a money title and a five-second boss bar; the buyer's name is read here,
        // so this branch needs a non-null buyer.
        if (seller != null && seller.isOnline()) {
            String priceFmt = String.format("%.2f", price);
            String sellerMsg = plugin.getLanguageManager().get(seller, "notification.sold-actionbar",
                "buyer", buyer.getName(), "item", itemName, "amount", priceFmt);
            sendTitle(seller, 
                plugin.getLanguageManager().get(seller, "notification.sold-title"),
                plugin.getLanguageManager().get(seller, "notification.sold-subtitle",
                    "item", itemName, "amount", priceFmt),
                NotificationType.MONEY);
            sendBossBar(seller, sellerMsg, NotificationType.MONEY, 5);
        }
        
        // Purchase confirmation title for the buyer
        if (buyer != null && buyer.isOnline()) {
            String priceFmt = String.format("%.2f", price);
            // The buyer's title reuses the sold-subtitle key with the same item and formatted
            // price.
            sendTitle(buyer,
                plugin.getLanguageManager().get(buyer, "notification.purchased-title"),
                plugin.getLanguageManager().get(buyer, "notification.sold-subtitle",
                    "item", itemName, "amount", priceFmt),
                NotificationType.SUCCESS);
        }
    }
    
    public void notifyAuctionWin(Player winner, String itemName, double price) {
        String priceFmt = String.format("%.2f", price);
        String message = plugin.getLanguageManager().get(winner, "notification.auction-won-actionbar",
            "item", itemName, "amount", priceFmt);
        sendTitle(winner,
            plugin.getLanguageManager().get(winner, "notification.auction-won-title"),
            plugin.getLanguageManager().get(winner, "notification.sold-subtitle",
                "item", itemName, "amount", priceFmt),
            NotificationType.AUCTION_WIN);
        // The winner's bar stays up for ten seconds, twice as long as the sale and outbid bars.
        sendBossBar(winner, message, NotificationType.AUCTION_WIN, 10);
    }
    
    public void notifyOutbid(Player player, String itemName, double newBid) {
        String bidFmt = String.format("%.2f", newBid);
        String message = plugin.getLanguageManager().get(player, "notification.outbid-actionbar",
            "amount", bidFmt, "item", itemName);
        sendTitle(player,
            plugin.getLanguageManager().get(player, "notification.outbid-title"),
            plugin.getLanguageManager().get(player, "notification.outbid-subtitle",
                "item", itemName, "amount", bidFmt),
            NotificationType.AUCTION_OUTBID);
        sendBossBar(player, message, NotificationType.AUCTION_OUTBID, 5);
    }
    
    public void notifyShopSale(Player shopOwner, String buyerName, String itemName, int amount, double totalPrice) {
        // Shop owners get a title and action-bar text but no boss bar.
        if (!shopOwner.isOnline()) return;
        String priceFmt = String.format("%.2f", totalPrice);
        String message = plugin.getLanguageManager().get(shopOwner, "notification.shop-sale-actionbar",
            "buyer", buyerName, "count", amount, "item", itemName, "amount", priceFmt);
        sendTitle(shopOwner,
            plugin.getLanguageManager().get(shopOwner, "notification.shop-sale-title"),
            plugin.getLanguageManager().get(shopOwner, "notification.shop-sale-subtitle",
                "count", amount, "item", itemName, "amount", priceFmt),
            NotificationType.SHOP_SALE);
        sendActionBar(shopOwner, message);
    }
    
    public void notifyCollectionReady(Player player, int itemCount) {
        String message = plugin.getLanguageManager().get(player, "notification.collection-actionbar", "count", itemCount);
        // The bar shows the count message, while the action bar carries the separate
        // collection.use-collect hint.
        sendBossBar(player, message, NotificationType.INFO, 10);
        sendActionBar(player, plugin.getLanguageManager().get(player, "collection.use-collect"));
    }
    
    public void notifyListingExpired(Player player, String itemName) {
        String message = plugin.getLanguageManager().get(player, "notification.listing-expired-actionbar", "item", itemName);
        sendNotification(player, message, NotificationType.WARNING);
    }
    
    public void broadcast(String message, NotificationType type) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            sendNotification(player, message, type);
        }
    }
    
    public void broadcastInWorld(World world, String message, NotificationType type) {
        for (Player player : world.getPlayers()) {
            sendNotification(player, message, type);
        }
    }
    
    /**
     * Returns false and stamps the current time when no entry exists or the window has passed;
     * calls inside the window return true without moving the stamp. With seconds set to 3, calls
     * at 0 ms, 2000 ms and 3000 ms return false, true and false, and the last call restarts the
     * window.
     */
    public boolean isOnCooldown(Player player, String cooldownKey, int seconds) {
        String key = player.getUniqueId() + ":" + cooldownKey;
        Long lastTime = cooldowns.get(key);
        
        if (lastTime == null) {
            cooldowns.put(key, System.currentTimeMillis());
            return false;
        }
        
        long timePassed = System.currentTimeMillis() - lastTime;
        // Multiplying by 1000L keeps the product in long arithmetic.
        if (timePassed < seconds * 1000L) {
            return true;
        }
        
        cooldowns.put(key, System.currentTimeMillis());
        return false;
    }
    
    /**
     * Hides all tracked bars and forgets all cooldowns, so every cooldown check afterwards starts
     * fresh.
     */
    public void cleanup() {
        removeAllBossBars();
        cooldowns.clear();
    }
}
