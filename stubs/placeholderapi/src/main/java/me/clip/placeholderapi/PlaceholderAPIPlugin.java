// Stand-in for PlaceholderAPI: the plugin, holding the registry of expansions.
package me.clip.placeholderapi;

import me.clip.placeholderapi.expansion.manager.LocalExpansionManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIPlugin extends JavaPlugin {
    private static PlaceholderAPIPlugin instance;
    private final LocalExpansionManager localExpansionManager = new LocalExpansionManager();

    public static PlaceholderAPIPlugin getInstance() { return instance; }

    public LocalExpansionManager getLocalExpansionManager() { return localExpansionManager; }

    @Override public void onLoad() { instance = this; }

    @Override public void onDisable() { localExpansionManager.unregisterAll(); }
}
