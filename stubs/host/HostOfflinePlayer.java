// Stand-in for the server (not a real Bukkit server): a player known by UUID who is not (or no longer) online.
package host;

import java.util.UUID;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** An offline player; the name is null for a UUID never seen. */
public class HostOfflinePlayer implements OfflinePlayer {
    private final HostServer server;
    private final UUID uuid;
    private final String name;

    HostOfflinePlayer(HostServer server, UUID uuid, String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(uuid) != null;
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(uuid);
    }

    @Override
    public boolean hasPlayedBefore() {
        return server.hasPlayed(uuid);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OfflinePlayer && uuid.equals(((OfflinePlayer) o).getUniqueId());
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return "HostOfflinePlayer{name=" + name + ", uuid=" + uuid + "}";
    }
}
