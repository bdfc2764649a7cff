// Stand-in for the server (not a real Bukkit server): a boss bar; adding a player shows it to them.
package host;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/** A boss bar; players added see "name [bossbar] title". */
public class HostBossBar implements BossBar {
    private final String title;
    private final List<Player> players = new ArrayList<>();
    private double progress = 1.0;

    HostBossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
    }

    @Override
    public synchronized void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
            if (player instanceof HostPlayer) {
                ((HostPlayer) player).send("bossbar", title);
            }
        }
    }

    @Override
    public synchronized void removeAll() {
        players.clear();
    }

    @Override
    public synchronized void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        this.progress = progress;
    }

    @Override
    public synchronized double getProgress() {
        return progress;
    }

    public synchronized List<Player> getPlayers() {
        return new ArrayList<>(players);
    }
}
