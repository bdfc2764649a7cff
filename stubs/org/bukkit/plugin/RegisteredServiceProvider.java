// Stand-in for the Bukkit API (not the real server): a service registered by a plug-in.
package org.bukkit.plugin;

/** A service provider. */
public class RegisteredServiceProvider<T> {
    private final Plugin plugin;
    private final T provider;

    public RegisteredServiceProvider(Class<T> service, T provider, Plugin plugin) {
        this.plugin = plugin;
        this.provider = provider;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public T getProvider() {
        return provider;
    }
}
