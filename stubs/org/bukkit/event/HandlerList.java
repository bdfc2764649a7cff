// Stand-in for the Bukkit API (not the real server): the registered handlers of one event type.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** Handlers of one event class, kept in priority order (registration order within a priority). */
public class HandlerList {
    private static final List<HandlerList> ALL = new ArrayList<>();
    private final List<RegisteredListener> handlers = new ArrayList<>();

    public HandlerList() {
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        // Registering the same listener twice adds it twice in this stub, unlike Bukkit, which
        // throws IllegalStateException.
        int i = handlers.size();
        while (i > 0 && handlers.get(i - 1).getPriority().ordinal() > listener.getPriority().ordinal()) {
            i--;
        }
        handlers.add(i, listener);
    }

    public synchronized void unregister(Listener listener) {
        handlers.removeIf(r -> r.getListener() == listener);
    }

    public synchronized void unregister(Plugin plugin) {
        handlers.removeIf(r -> r.getPlugin() == plugin);
    }

    public synchronized RegisteredListener[] getRegisteredListeners() {
        return handlers.toArray(new RegisteredListener[0]);
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList h : lists()) {
            h.unregister(plugin);
        }
    }

    public static void unregisterAll() {
        for (HandlerList h : lists()) {
            synchronized (h) {
                h.handlers.clear();
            }
        }
    }

    private static List<HandlerList> lists() {
        synchronized (ALL) {
            return new ArrayList<>(ALL);
        }
    }
}
