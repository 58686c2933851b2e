// Stand-in for the Paper server API.
package org.bukkit.plugin;

/**
 * This is narrower than Bukkit's; load and getRegistrations are absent.
 */
public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    void unregisterAll(Plugin plugin);
    void unregister(Class<?> service, Object provider);
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
