// Stand-in for the Bukkit API (not the real server): plug-in registry and event dispatch (host.HostPluginManager).
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Looks up plug-ins, registers listeners, calls events. */
public interface PluginManager {
    Plugin getPlugin(String name);

    void registerEvents(Listener listener, Plugin plugin);

    /** Calls every registered handler of the event's type in priority order. */
    void callEvent(Event event);

    /** Runs onDisable, then drops the plug-in's tasks, services and listeners. */
    void disablePlugin(Plugin plugin);
}
