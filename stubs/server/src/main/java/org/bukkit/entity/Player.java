// Stand-in for the Paper server API.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, OfflinePlayer {
    Component displayName();
    void displayName(Component displayName);
    void kick(Component message);
    boolean getAllowFlight();
    void setAllowFlight(boolean flight);
    boolean isFlying();
    void setFlying(boolean value);
    float getWalkSpeed();
    void setWalkSpeed(float value);
    float getFlySpeed();
    void setFlySpeed(float value);
    int getFoodLevel();
    void setFoodLevel(int value);
    float getSaturation();
    float getExp();
    void setExp(float exp);
    int getLevel();
    void setLevel(int level);
    void hidePlayer(Plugin plugin, Player player);
    void showPlayer(Plugin plugin, Player player);
    boolean canSee(Player player);
    Location getRespawnLocation();
    void setRespawnLocation(Location location);
    int getPing();
    void playSound(Location location, String sound, float volume, float pitch);
    Spigot spigot();

    class Spigot {
        public void respawn() { throw new UnsupportedOperationException("Not supported yet."); }
    }
}
