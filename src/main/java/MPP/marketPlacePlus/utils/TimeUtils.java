package MPP.marketPlacePlus.utils;

import java.time.Duration;
import java.time.LocalDateTime;

/**
 * Static helpers that turn elapsed time into short text such as "2d 3h" or "5m ago".
 */
public class TimeUtils {

    /**
     * A duration in milliseconds as its two largest units: "2d 3h", "4h 10m", "7m" or "30s".
     * Negative values count as 0.
     */
    public static String formatTime(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long days = seconds / 86_400;
        long hours = seconds % 86_400 / 3_600;
        long minutes = seconds % 3_600 / 60;
        if (days > 0) return days + "d " + hours + "h";
        if (hours > 0) return hours + "h " + minutes + "m";
        if (minutes > 0) return minutes + "m";
        return seconds + "s";
    }

    /**
     * Time since the given moment, e.g. "3h 5m ago".
     */
    public static String formatTimeAgo(LocalDateTime time) {
        if (time == null) {
            return "unknown";
        }
        return formatTime(Duration.between(time, LocalDateTime.now()).toMillis()) + " ago";
    }
}
