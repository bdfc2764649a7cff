// Stand-in for the Bukkit API (not the real server): calls one handler method.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

/** Invokes a handler for an event. */
public interface EventExecutor {
    void execute(Listener listener, Event event) throws EventException;
}
