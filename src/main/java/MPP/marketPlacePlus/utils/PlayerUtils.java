package MPP.marketPlacePlus.utils;

import MPP.marketPlacePlus.MarketPlacePlus;

import org.bukkit.entity.Player;

/**
 * Static player checks shared by the commands and managers.
 */
public class PlayerUtils {

    /**
     * True when the player is banned from the market, after telling them so (with the reason when
     * one was given). Callers stop silently on true.
     */
    public static boolean checkBanned(Player player, MarketPlacePlus plugin) {
        if (plugin.getAdminManager() == null || !plugin.getAdminManager().isPlayerBanned(player.getUniqueId())) {
            return false;
        }
        plugin.getLanguageManager().send(player, "ban.notice");
        String reason = plugin.getAdminManager().getBanReason(player.getUniqueId());
        if (reason != null && !reason.isBlank()) {
            plugin.getLanguageManager().send(player, "ban.notice-reason", "reason", reason);
        }
        return true;
    }
}
