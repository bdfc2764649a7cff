// Stand-in for the Bukkit API (not the real server): base of all events.
package org.bukkit.event;

/** An event dispatched by the plugin manager to the handlers in its HandlerList. */
public abstract class Event {
    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public final boolean isAsynchronous() {
        return async;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();
}
