// Stand-in for the Bukkit API (not the real server): service registry (host.HostServicesManager).
package org.bukkit.plugin;

/** Looks up services such as Vault's Economy. */
public interface ServicesManager {
    /** The registration for the service, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
