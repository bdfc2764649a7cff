// Stand-in for the server (not a real Bukkit server): registry of services such as Vault's Economy.
package host;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;

/** Services by interface, first registration wins. */
public class HostServicesManager implements ServicesManager {
    private record Entry(Class<?> service, RegisteredServiceProvider<?> provider) {
    }

    private final List<Entry> entries = new ArrayList<>();

    /**
     * Unlike Bukkit's register, this takes no ServicePriority, so registration order alone decides
     * which provider getRegistration returns.
     */
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin) {
        entries.add(new Entry(service, new RegisteredServiceProvider<>(service, provider, plugin)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        for (Entry e : entries) {
            if (e.service() == service) {
                return (RegisteredServiceProvider<T>) e.provider();
            }
        }
        return null;
    }

    public synchronized void unregisterAll(Plugin plugin) {
        entries.removeIf(e -> e.provider().getPlugin() == plugin);
    }
}
