// Stand-in for the server (not a real Bukkit server): an online player whose received messages are recorded.
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * A player. Everything the player is sent goes to the server output as "name: text" or "name [kind] text"
 * and to {@link #getReceived()}. Equal to any player with the same UUID.
 */
public class HostPlayer implements Player {
    private final HostServer server;
    private final String name;
    private final UUID uuid;
    private final boolean playedBefore;
    private final HostPlayerInventory inventory;
    private final HostInventoryView ownView;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Boolean> attachments = new LinkedHashMap<>();
    private volatile boolean online = true;
    private volatile boolean op;
    private String locale = "en_us";
    private Location location;
    private HostInventoryView openView;
    private ItemStack cursor;
    private HostBlock target;
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = BaseComponent.toLegacyText(components);
            if (position == ChatMessageType.ACTION_BAR) {
                send("actionbar", text);
            } else {
                send(null, text);
            }
        }
    };

    HostPlayer(HostServer server, String name, UUID uuid, boolean playedBefore, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.playedBefore = playedBefore;
        this.location = location;
        this.inventory = new HostPlayerInventory(this);
        this.ownView = new HostInventoryView(this, new HostInventory(this, 5, "Crafting"));
    }

    /** Records one line per text line: "name: text" (kind null) or "name [kind] text". */
    void send(String kind, String text) {
        if (!online) {
            return;
        }
        for (String line : String.valueOf(text).split("\n", -1)) {
            String out = kind == null ? name + ":" + (line.isEmpty() ? "" : " " + line) : name + " [" + kind + "] " + line;
            received.add(out);
            server.print(out);
        }
    }

    /** Every line this player was sent (as printed). */
    public List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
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
        return online;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public Player getPlayer() {
        return this;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public void sendMessage(String message) {
        send(null, message);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        String t = title == null ? "" : title;
        send("title", subtitle == null || subtitle.isEmpty() ? t : t + " | " + subtitle);
    }

    @Override
    public void playSound(Location loc, Sound sound, float volume, float pitch) {
        // A sound is not played but recorded as a line of kind "sound" holding only the sound's
        // name, and the location, volume and pitch are ignored; Bukkit plays the sound to the
        // client at that location.
        send("sound", sound.name());
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }

    @Override
    public boolean hasPermission(String node) {
        synchronized (attachments) {
            return server.hasPermission(node, op, attachments);
        }
    }

    /** Grants (true), denies (false) or with null removes an explicit permission. */
    public void setPermission(String node, Boolean value) {
        synchronized (attachments) {
            if (value == null) {
                attachments.remove(node.toLowerCase(Locale.ROOT));
            } else {
                attachments.put(node.toLowerCase(Locale.ROOT), value);
            }
        }
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    /** Closes an open screen (as the server does), then moves the player. */
    @Override
    public boolean teleport(Location to) {
        // No PlayerTeleportEvent is fired and the result is always true, unlike a real server,
        // where a listener can cancel the teleport and make this return false.
        closeInventory();
        location = to.clone();
        send("teleport", to.getWorld().getName() + " " + to.getX() + " " + to.getY() + " " + to.getZ());
        return true;
    }

    public void setTargetBlock(HostBlock block) {
        target = block;
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        // maxDistance is ignored: the block last given to setTargetBlock is returned wherever it
        // is, unless it is null or of an air type, whereas Bukkit traces the player's line of
        // sight up to that distance.
        HostBlock t = target;
        return t == null || t.getType().name().endsWith("AIR") ? null : t;
    }

    /**
     * Does nothing here; in Bukkit this resends the whole inventory to the client.
     */
    @Override
    public void updateInventory() {
    }

    @Override
    public HostPlayerInventory getInventory() {
        return inventory;
    }

    /** The open screen, or null when only the player's own inventory is shown. */
    public synchronized HostInventoryView getOpenScreen() {
        return openView;
    }

    @Override
    public synchronized InventoryView getOpenInventory() {
        return openView != null ? openView : ownView;
    }

    @Override
    public InventoryView openInventory(Inventory inv) {
        if (!online) {
            return null;
        }
        if (getOpenScreen() != null) {
            closeInventory();
        }
        // No InventoryOpenEvent is fired, so no listener can cancel the opening as it can on a
        // real server.
        HostInventoryView view = new HostInventoryView(this, inv);
        synchronized (this) {
            openView = view;
        }
        return view;
    }

    @Override
    public void closeInventory() {
        HostInventoryView view = getOpenScreen();
        if (view == null) {
            return;
        }
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        synchronized (this) {
            if (openView == view) {
                openView = null;
            }
        }
        if (cursor != null) {
            inventory.addItem(cursor);
            cursor = null;
        }
    }

    /** The stack on the cursor, or null. */
    public ItemStack getCursor() {
        return cursor;
    }

    /**
     * Clicks a raw slot of the open screen: fires InventoryClickEvent and, unless it is cancelled
     * (or a handler switched screens), moves items as the client would.
     */
    public void click(int rawSlot, ClickType type) {
        HostInventoryView view = getOpenScreen();
        if (view == null) {
            throw new IllegalArgumentException(name + " has no open inventory");
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type);
        event.setCursor(cursor);
        server.getPluginManager().callEvent(event);
        cursor = event.getCursor();
        if (!event.isCancelled() && getOpenScreen() == view) {
            Inventory clicked = event.getClickedInventory();
            Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            defaultClick(clicked, event.getSlot(), type, other);
        }
    }

    private void defaultClick(Inventory inv, int slot, ClickType type, Inventory other) {
        ItemStack cur = inv.getItem(slot);
        if (type.isShiftClick()) {
            if (cur != null) {
                Map<Integer, ItemStack> left = other.addItem(cur.clone());
                inv.setItem(slot, left.isEmpty() ? null : left.get(0));
            }
            return;
        }
        if (type == ClickType.MIDDLE) {
            return;
        }
        boolean right = type == ClickType.RIGHT;
        if (cursor == null) {
            if (cur != null) {
                int take = right ? (cur.getAmount() + 1) / 2 : cur.getAmount();
                cursor = cur.clone();
                cursor.setAmount(take);
                cur.setAmount(cur.getAmount() - take);
                if (cur.getAmount() <= 0) {
                    inv.setItem(slot, null);
                }
            }
        } else if (cur == null) {
            ItemStack put = cursor.clone();
            put.setAmount(right ? 1 : cursor.getAmount());
            inv.setItem(slot, put);
            takeFromCursor(put.getAmount());
        } else if (cur.isSimilar(cursor)) {
            int move = Math.min(right ? 1 : cursor.getAmount(), Math.max(0, cur.getMaxStackSize() - cur.getAmount()));
            cur.setAmount(cur.getAmount() + move);
            takeFromCursor(move);
        } else {
            ItemStack held = cursor;
            cursor = cur.clone();
            inv.setItem(slot, held);
        }
    }

    private void takeFromCursor(int amount) {
        cursor.setAmount(cursor.getAmount() - amount);
        if (cursor.getAmount() <= 0) {
            cursor = null;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof org.bukkit.OfflinePlayer && uuid.equals(((org.bukkit.OfflinePlayer) o).getUniqueId());
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return "HostPlayer{name=" + name + "}";
    }

    /** Carries inventory, op, permissions, locale and location over from the previous session. */
    void restoreFrom(HostPlayer previous) {
        inventory.copyFrom(previous.inventory);
        op = previous.op;
        synchronized (previous.attachments) {
            attachments.putAll(previous.attachments);
        }
        locale = previous.locale;
        location = previous.location.clone();
    }
}
