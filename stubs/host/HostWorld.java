// Stand-in for the server (not a real Bukkit server): a world of blocks kept by coordinates.
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** A world; blocks not yet set are AIR. */
public class HostWorld implements World {
    private final HostServer server;
    private final String name;
    private final Map<String, HostBlock> blocks = new HashMap<>();

    public HostWorld(HostServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The block at the coordinates (the same object every time). */
    public synchronized HostBlock getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + "," + y + "," + z, k -> new HostBlock(this, x, y, z));
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (HostPlayer p : server.getOnlinePlayers()) {
            if (p.getLocation().getWorld() == this) {
                out.add(p);
            }
        }
        return out;
    }

    @Override
    public String toString() {
        return "HostWorld{" + name + "}";
    }
}
