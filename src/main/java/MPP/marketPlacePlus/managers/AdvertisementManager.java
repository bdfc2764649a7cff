/*
 * Lets a player pay to advertise a shop, with a per-player cooldown, and broadcasts ad text to the
 * whole server. createAdvertisement checks the cooldown and balance, withdraws the cost, stores
 * the ad in memory and in the database, and broadcasts it at once. startBroadcastTask later
 * rebroadcasts one random active ad each interval. The cooldown map and ad list are concurrent
 * collections because the timer reads them on an async thread while other calls change them.
 */
package MPP.marketPlacePlus.managers;

import MPP.marketPlacePlus.MarketPlacePlus;
import MPP.marketPlacePlus.models.PlayerShop;
import MPP.marketPlacePlus.models.ShopAdvertisement;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;

public class AdvertisementManager {
    private final MarketPlacePlus plugin;
    /**
     * Stores the start time of each player's latest ad as the basis of the cooldown, and entries
     * are only ever added or overwritten.
     */
    private final Map<UUID, LocalDateTime> lastAdvertisement;
    /**
     * Keeps ads in memory, and expired ones stay until cleanupExpiredAds or
     * getActiveAdvertisements removes them.
     */
    private final List<ShopAdvertisement> activeAds;

    public AdvertisementManager(MarketPlacePlus plugin) {
        this.plugin = plugin;
        this.lastAdvertisement = new ConcurrentHashMap<>();
        this.activeAds = new CopyOnWriteArrayList<>();
    }

    public boolean canAdvertise(Player player) {
        LocalDateTime lastAd = lastAdvertisement.get(player.getUniqueId());
        if (lastAd == null) return true;

        int cooldownHours = plugin.getConfig().getInt("advertisements.cooldown-hours", 24);
        // isAfter is strict, so with the default 24 hours an ad placed at 10:00 allows the next
        // one only after 10:00 the following day.
        return LocalDateTime.now().isAfter(lastAd.plusHours(cooldownHours));
    }

    public long getTimeUntilNextAd(Player player) {
        LocalDateTime lastAd = lastAdvertisement.get(player.getUniqueId());
        if (lastAd == null) return 0;

        int cooldownHours = plugin.getConfig().getInt("advertisements.cooldown-hours", 24);
        LocalDateTime nextAvailable = lastAd.plusHours(cooldownHours);
        // The result is in milliseconds: zero for a player with no recorded ad, and negative once
        // the cooldown has passed, since Duration.between then runs from now back to an earlier
        // time.
        return Duration.between(LocalDateTime.now(), nextAvailable).toMillis();
    }

    public boolean createAdvertisement(Player player, PlayerShop shop, String message) {
        if (!canAdvertise(player)) return false;

        double cost = plugin.getConfig().getDouble("advertisements.cost", 5000);
        // The balance is checked before the withdrawal, so a player who is short returns false
        // with nothing charged or recorded.
        if (!plugin.getEconomyManager().hasBalance(player, cost)) return false;

        plugin.getEconomyManager().withdrawPlayer(player, cost);

        int durationHours = plugin.getConfig().getInt("advertisements.duration-hours", 1);
        LocalDateTime startTime = LocalDateTime.now();
        LocalDateTime endTime = startTime.plusHours(durationHours);

        ShopAdvertisement ad = new ShopAdvertisement(
                shop.getId(),
                player.getUniqueId(),
                shop.getShopName(),
                message,
                startTime,
                endTime,
                cost
        );

        activeAds.add(ad);
        // The cooldown is keyed to the same instant as the ad's start time, so it runs from
        // creation.
        lastAdvertisement.put(player.getUniqueId(), startTime);

        // Save to database
        plugin.getDatabaseManager().saveAdvertisement(ad);

        // Broadcast immediately
        broadcastAdvertisement(ad);

        return true;
    }

    public void broadcastAdvertisement(ShopAdvertisement ad) {
        String prefix = plugin.getConfig().getString("advertisements.broadcast-prefix", "&6[AD]");
        String format = plugin.getConfig().getString("advertisements.broadcast-format",
                "{prefix} &e{shop} &7- &f{message}");

        String broadcast = format
                .replace("{prefix}", prefix)
                .replace("{shop}", ad.getShopName())
                .replace("{message}", ad.getMessage());

        // The & to § swap runs after the placeholders are filled, so & codes inside the shop name
        // or the player's message become colour codes too.
        plugin.getServer().broadcastMessage(broadcast.replace("&", "§"));
    }

    public void loadAdvertisements() {
        activeAds.clear();
        // Only the ad list is cleared, so cooldown times from earlier stay. Each loaded ad
        // overwrites its owner's time, and the owner's last ad in the list wins.
        activeAds.addAll(plugin.getDatabaseManager().loadActiveAdvertisements());

        // Update last ad times
        for (ShopAdvertisement ad : activeAds) {
            lastAdvertisement.put(ad.getOwnerId(), ad.getStartTime());
        }
    }

    public void cleanupExpiredAds() {
        activeAds.removeIf(ad -> !ad.isActive());
    }

    public List<ShopAdvertisement> getActiveAdvertisements() {
        cleanupExpiredAds();
        return new ArrayList<>(activeAds);
    }

    public void startBroadcastTask() {
        int intervalMinutes = plugin.getConfig().getInt("advertisements.broadcast-interval-minutes", 30);
        // Bukkit runs 20 ticks a second, so the default 30 minutes gives 30*60*20 = 36000 ticks,
        // used as both the first delay and the period.
        long intervalTicks = intervalMinutes * 60 * 20L;

        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            List<ShopAdvertisement> currentAds = getActiveAdvertisements();
            if (!currentAds.isEmpty()) {
                // Pick a random ad to broadcast
                ShopAdvertisement randomAd = currentAds.get(new Random().nextInt(currentAds.size()));
                // The random pick happens on the async timer thread, but the broadcast itself is
                // handed back to the server thread with runTask.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    broadcastAdvertisement(randomAd);
                });
            }
        }, intervalTicks, intervalTicks);
    }
}
