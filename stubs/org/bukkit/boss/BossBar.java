// Stand-in for the Bukkit API (not the real server): a boss bar (implemented by host.HostBossBar).
package org.bukkit.boss;

import org.bukkit.entity.Player;

/** A boss bar shown to some players. */
public interface BossBar {
    void addPlayer(Player player);

    void removeAll();

    /** @throws IllegalArgumentException outside 0.0..1.0 */
    void setProgress(double progress);

    double getProgress();
}
