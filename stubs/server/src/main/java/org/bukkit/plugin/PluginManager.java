// Stand-in for the Paper server API.
package org.bukkit.plugin;

import java.util.Set;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

/**
 * This declares only part of Bukkit's PluginManager; getPlugins and loadPlugin, among others, are
 * absent.
 */
public interface PluginManager {
    Plugin getPlugin(String name);
    void enablePlugin(Plugin plugin);
    void disablePlugin(Plugin plugin);
    void callEvent(Event event) throws IllegalStateException;
    void registerEvents(Listener listener, Plugin plugin);
    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled);
    Permission getPermission(String name);
    void addPermission(Permission perm);
    Set<Permission> getDefaultPermissions(boolean op);
    void recalculatePermissionDefaults(Permission perm);
}
