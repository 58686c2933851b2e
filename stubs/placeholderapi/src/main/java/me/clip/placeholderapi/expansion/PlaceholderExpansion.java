// Stand-in for PlaceholderAPI: an expansion answering %identifier_params%.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }
    /**
     * Always true here, while the library also checks that a required plugin is loaded.
     */
    public boolean canRegister() { return true; }

    public String onRequest(OfflinePlayer player, String params) {
        return onPlaceholderRequest(player == null ? null : player.getPlayer(), params);
    }

    public String onPlaceholderRequest(Player player, String params) { return null; }

    public boolean register() { return PlaceholderAPIPlugin.getInstance().getLocalExpansionManager().register(this); }
}
