// Stand-in for the Paper server API.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerRespawnEvent extends PlayerEvent {
    /**
     * Bukkit also has a PLUGIN reason; this stub lists only these two.
     */
    public enum RespawnReason { DEATH, END_PORTAL }

    private Location respawnLocation;
    private final RespawnReason respawnReason;

    /**
     * Bukkit also records bed and anchor spawns; this stub keeps neither.
     */
    public PlayerRespawnEvent(Player respawnPlayer, Location respawnLocation, RespawnReason respawnReason) {
        super(respawnPlayer);
        this.respawnLocation = respawnLocation;
        this.respawnReason = respawnReason;
    }

    public Location getRespawnLocation() { return respawnLocation; }

    public RespawnReason getRespawnReason() { return respawnReason; }

    public void setRespawnLocation(Location respawnLocation) {
        if (respawnLocation == null || respawnLocation.getWorld() == null) throw new IllegalArgumentException("Respawn location and its world can not be null");
        this.respawnLocation = respawnLocation.clone();
    }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
