// Stand-in for the server (not a real Bukkit server): meta of a player head.
package host;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

/** Head meta with an owning player. */
public class HostSkullMeta extends HostItemMeta implements SkullMeta {
    private UUID ownerId;
    private String ownerName;

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        if (owner == null) {
            setOwner(null, null);
        } else {
            setOwner(owner.getUniqueId(), owner.getName());
        }
        return true;
    }

    void setOwner(UUID id, String name) {
        ownerId = id;
        ownerName = name;
    }

    void copyOwner(HostSkullMeta other) {
        setOwner(other.ownerId, other.ownerName);
    }

    public String getOwnerName() {
        return ownerName;
    }

    @Override
    protected String ownerKey() {
        // Unlike Bukkit, which asks the World itself for the block, this works only when the world
        // is a host.HostWorld; any other World implementation fails the cast with a
        // ClassCastException.
        return ownerId == null && ownerName == null ? null : ownerId + "/" + ownerName;
    }

    Map<String, Object> serializeOwner() {
        Map<String, Object> o = new LinkedHashMap<>();
        if (ownerId != null) {
            o.put("uuid", ownerId.toString());
        }
        if (ownerName != null) {
            o.put("name", ownerName);
        }
        return o;
    }
}
