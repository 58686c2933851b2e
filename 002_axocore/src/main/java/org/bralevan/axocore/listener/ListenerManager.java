/*
 * Builds one instance of each plugin listener up front, then registers them all with Bukkit under
 * this plugin when registerAll runs. The GUI listener gets the plugin's gui() service, the
 * activity listener gets scheduler(), and the rest receive the plugin itself. Construction only
 * creates the objects; no events reach them until registerAll is called.
 */
package org.bralevan.axocore.listener;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.listener.player.ItemWorldRestrictionListener;
import org.bralevan.axocore.listener.player.PlayerActivityListener;
import org.bralevan.axocore.listener.player.PlayerDeathMessageListener;
import org.bralevan.axocore.listener.player.PlayerLifecycleListener;
import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginManager;

/**
 * Registra los listeners del plugin.
 */
public final class ListenerManager {

    private final AxoCore plugin;
    private final GuiListener guiListener;
    private final PlayerLifecycleListener lifecycleListener;
    private final PlayerDeathMessageListener deathMessageListener;
    private final PlayerActivityListener activityListener;
    private final ItemWorldRestrictionListener itemWorldRestrictionListener;

    /**
     * plugin.gui() and plugin.scheduler() are read here, so those services must already exist when
     * this constructor runs.
     */
    public ListenerManager(AxoCore plugin) {
        this.plugin = plugin;
        this.guiListener = new GuiListener(plugin.gui());
        this.lifecycleListener = new PlayerLifecycleListener(plugin);
        this.deathMessageListener = new PlayerDeathMessageListener(plugin);
        this.activityListener = new PlayerActivityListener(plugin, plugin.scheduler());
        this.itemWorldRestrictionListener = new ItemWorldRestrictionListener(plugin);
    }

    /**
     * Listeners are registered in the order of these calls, and each registerEvents call hooks
     * that listener's handlers to this plugin.
     */
    public void registerAll() {
        PluginManager pluginManager = Bukkit.getPluginManager();
        pluginManager.registerEvents(guiListener, plugin);
        pluginManager.registerEvents(lifecycleListener, plugin);
        pluginManager.registerEvents(deathMessageListener, plugin);
        pluginManager.registerEvents(activityListener, plugin);
        pluginManager.registerEvents(itemWorldRestrictionListener, plugin);
    }
}
