// Stand-in for the server (not a real Bukkit server): players, worlds, plug-ins, scheduler and the console output.
package host;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * The server. Output (log lines, console messages, what players are sent) collects in order and is taken
 * with {@link #drainOutput()}. Permissions come from plugin.yml defaults (see {@link #hasPermission}).
 */
public class HostServer implements Server {
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
    private final Logger logger = Logger.getAnonymousLogger();
    private final HostPluginManager pluginManager = new HostPluginManager(this);
    private final HostScheduler scheduler = new HostScheduler(this);
    private final HostServicesManager servicesManager = new HostServicesManager();
    private final HostConsoleSender console = new HostConsoleSender(this);
    private final Map<String, HostWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, HostPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, HostPlayer> lastSession = new HashMap<>();
    private final Map<UUID, String> known = new LinkedHashMap<>();
    private final Map<String, PermissionDef> permissions = new LinkedHashMap<>();
    private final Map<String, PlaceholderExpansion> expansions = new LinkedHashMap<>();

    /** A permission declared in plugin.yml. */
    private record PermissionDef(String def, Map<String, Boolean> children) {
    }

    public HostServer() {
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        Formatter formatter = new Formatter() {
            @Override
            public String format(LogRecord record) {
                return formatMessage(record);
            }
        };
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                print("[" + record.getLevel().getName() + "] " + formatter.format(record));
                if (record.getThrown() != null) {
                    print("  " + record.getThrown());
                    record.getThrown().printStackTrace();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    // ---- output ----

    /** Adds a line to the output. */
    public void print(String line) {
        output.add(line);
    }

    /** Takes the lines printed since the last call. */
    public List<String> drainOutput() {
        synchronized (output) {
            List<String> lines = new ArrayList<>(output);
            output.clear();
            return lines;
        }
    }

    /** Remembers an exception the server caught from plug-in code (handlers, commands, tasks). */
    public void recordError(Throwable t) {
        errors.add(t);
    }

    public List<Throwable> getErrors() {
        synchronized (errors) {
            return new ArrayList<>(errors);
        }
    }

    public HostConsoleSender getConsoleSender() {
        return console;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public HostPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public HostScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public HostServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public int broadcastMessage(String message) {
        // Every online player gets the message whatever their permissions, whereas Bukkit sends a
        // broadcast only to players holding bukkit.broadcast.user.
        List<HostPlayer> players = getOnlinePlayers();
        for (HostPlayer p : players) {
            p.sendMessage(message);
        }
        console.sendMessage(message);
        return players.size() + 1;
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // The flags are ignored here, so the bar carries none of them, unlike Bukkit, which
        // applies each flag given.
        return new HostBossBar(title, color, style);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new HostInventory(owner, size, title == null ? "Chest" : title);
    }

    // ---- worlds ----

    public synchronized HostWorld createWorld(String name) {
        return worlds.computeIfAbsent(name, n -> new HostWorld(this, n));
    }

    @Override
    public synchronized HostWorld getWorld(String name) {
        return worlds.get(name);
    }

    // ---- players ----

    /** The UUID an offline-mode server gives a name. */
    public static UUID uuidFor(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Logs a player in at the spawn of the first world (inventory, op, permissions, locale and location of
     * an earlier session carry over) and fires PlayerJoinEvent.
     */
    public HostPlayer join(String name, boolean op, String locale) {
        if (getPlayerExact(name) != null) {
            throw new IllegalArgumentException(name + " is already online");
        }
        UUID id = uuidFor(name);
        HostPlayer p;
        synchronized (this) {
            HostWorld world = worlds.values().iterator().next();
            p = new HostPlayer(this, name, id, known.containsKey(id), new Location(world, 0.5, 64, 0.5));
            HostPlayer previous = lastSession.get(id);
            if (previous != null) {
                p.restoreFrom(previous);
            }
            if (op) {
                p.setOp(true);
            }
            if (locale != null) {
                p.setLocale(locale);
            }
            known.put(id, name);
            online.put(id, p);
            lastSession.put(id, p);
        }
        pluginManager.callEvent(new PlayerJoinEvent(p, "\u00A7e" + name + " joined the game"));
        return p;
    }

    /** Closes the player's screen, fires PlayerQuitEvent and takes the player offline. */
    public void quit(HostPlayer p) {
        p.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(p, "\u00A7e" + p.getName() + " left the game"));
        synchronized (this) {
            online.remove(p.getUniqueId());
        }
        p.setOnline(false);
    }

    /** The online player with this name (any case), or null. */
    public synchronized HostPlayer getPlayerExact(String name) {
        for (HostPlayer p : online.values()) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public synchronized List<HostPlayer> getOnlinePlayers() {
        return new ArrayList<>(online.values());
    }

    @Override
    public synchronized Player getPlayer(UUID id) {
        return online.get(id);
    }

    synchronized boolean hasPlayed(UUID id) {
        return known.containsKey(id);
    }

    @Override
    @Deprecated
    public synchronized OfflinePlayer getOfflinePlayer(String name) {
        HostPlayer p = getPlayerExact(name);
        if (p != null) {
            return p;
        }
        for (Map.Entry<UUID, String> e : known.entrySet()) {
            if (e.getValue().equalsIgnoreCase(name)) {
                return new HostOfflinePlayer(this, e.getKey(), e.getValue());
            }
        }
        return new HostOfflinePlayer(this, uuidFor(name), name);
    }

    @Override
    public synchronized OfflinePlayer getOfflinePlayer(UUID id) {
        HostPlayer p = online.get(id);
        return p != null ? p : new HostOfflinePlayer(this, id, known.get(id));
    }

    @Override
    public synchronized OfflinePlayer[] getOfflinePlayers() {
        List<OfflinePlayer> out = new ArrayList<>();
        for (UUID id : known.keySet()) {
            out.add(getOfflinePlayer(id));
        }
        return out.toArray(new OfflinePlayer[0]);
    }

    // ---- permissions ----

    /** Reads the permissions section of plugin.yml (default: true/false/op/notop, children map or list). */
    @SuppressWarnings("unchecked")
    public synchronized void loadPermissions(Object section) {
        if (!(section instanceof Map)) {
            return;
        }
        for (Map.Entry<Object, Object> e : ((Map<Object, Object>) section).entrySet()) {
            String node = String.valueOf(e.getKey()).toLowerCase(Locale.ROOT);
            String def = "op";
            Map<String, Boolean> children = new LinkedHashMap<>();
            if (e.getValue() instanceof Map) {
                Map<Object, Object> props = (Map<Object, Object>) e.getValue();
                if (props.get("default") != null) {
                    def = String.valueOf(props.get("default")).toLowerCase(Locale.ROOT);
                }
                Object ch = props.get("children");
                if (ch instanceof Map) {
                    for (Map.Entry<Object, Object> c : ((Map<Object, Object>) ch).entrySet()) {
                        children.put(String.valueOf(c.getKey()).toLowerCase(Locale.ROOT), !Boolean.FALSE.equals(c.getValue()));
                    }
                } else if (ch instanceof List) {
                    for (Object c : (List<Object>) ch) {
                        children.put(String.valueOf(c).toLowerCase(Locale.ROOT), true);
                    }
                }
            }
            permissions.put(node, new PermissionDef(def, children));
        }
    }

    private static boolean appliesByDefault(String def, boolean op) {
        switch (def) {
            case "true":
                return true;
            case "false":
                return false;
            case "notop": case "!op": case "not op": case "notoperator": case "!operator":
                return !op;
            default:
                return op;
        }
    }

    /**
     * Bukkit's rule: every declared permission whose default applies (true; op for ops; notop for others)
     * is set, then the player's explicit permissions; setting a node sets its declared children (a false
     * child value inverts). An unset node falls back to its declared default, and an undeclared one to op.
     */
    public synchronized boolean hasPermission(String node, boolean op, Map<String, Boolean> explicit) {
        Map<String, Boolean> effective = new HashMap<>();
        for (Map.Entry<String, PermissionDef> e : permissions.entrySet()) {
            if (appliesByDefault(e.getValue().def(), op)) {
                set(e.getKey(), true, effective, new HashSet<>());
            }
        }
        for (Map.Entry<String, Boolean> e : explicit.entrySet()) {
            set(e.getKey(), e.getValue(), effective, new HashSet<>());
        }
        String n = node.toLowerCase(Locale.ROOT);
        Boolean v = effective.get(n);
        if (v != null) {
            return v;
        }
        PermissionDef d = permissions.get(n);
        return d != null ? appliesByDefault(d.def(), op) : op;
    }

    private void set(String node, boolean value, Map<String, Boolean> effective, Set<String> seen) {
        effective.put(node, value);
        PermissionDef d = permissions.get(node);
        if (d == null || !seen.add(node)) {
            return;
        }
        for (Map.Entry<String, Boolean> c : d.children().entrySet()) {
            set(c.getKey(), c.getValue() == value, effective, seen);
        }
    }

    // ---- PlaceholderAPI ----

    /** Registers an expansion when PlaceholderAPI is present and the identifier is free. */
    public synchronized boolean registerExpansion(PlaceholderExpansion expansion) {
        if (pluginManager.getPlugin("PlaceholderAPI") == null || !pluginManager.getPlugin("PlaceholderAPI").isEnabled()) {
            return false;
        }
        String id = expansion.getIdentifier().toLowerCase(Locale.ROOT);
        if (expansions.containsKey(id)) {
            return false;
        }
        expansions.put(id, expansion);
        return true;
    }

    public synchronized void unregisterExpansion(PlaceholderExpansion expansion) {
        expansions.values().removeIf(e -> e == expansion);
    }

    /** The expansion registered under the identifier, or null. */
    public synchronized PlaceholderExpansion getExpansion(String identifier) {
        return expansions.get(identifier.toLowerCase(Locale.ROOT));
    }
}
