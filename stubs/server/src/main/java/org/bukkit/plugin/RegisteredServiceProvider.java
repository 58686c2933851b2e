// Stand-in for the Paper server API.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> implements Comparable<RegisteredServiceProvider<?>> {
    private final Plugin plugin;
    private final T provider;
    private final ServicePriority priority;

    /**
     * Bukkit's constructor also takes the service class for getService; this stub has neither.
     */
    public RegisteredServiceProvider(T provider, ServicePriority priority, Plugin plugin) {
        this.plugin = plugin;
        this.provider = provider;
        this.priority = priority;
    }

    public Plugin getPlugin() { return plugin; }
    public T getProvider() { return provider; }
    public ServicePriority getPriority() { return priority; }

    @Override public int compareTo(RegisteredServiceProvider<?> other) {
        return Integer.compare(other.getPriority().ordinal(), priority.ordinal());
    }
}
