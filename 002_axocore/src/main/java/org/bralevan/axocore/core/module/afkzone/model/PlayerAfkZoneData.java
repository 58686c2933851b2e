package org.bralevan.axocore.core.module.afkzone.model;

import java.util.UUID;

/**
 * Datos de progreso AFK en zonas para un jugador
 */
public class PlayerAfkZoneData {
    
    private UUID playerUuid;
    private String currentZone; // null si no está en ninguna zona
    private long zoneEnterTime; // cuando entró a la zona actual
    private long totalAfkTime; // tiempo total acumulado en todas las zonas
    private int rewardsReceived; // número total de recompensas recibidas
    
    /**
     * A new record is outside any zone, with currentZone null and zoneEnterTime 0 until an entry
     * is recorded.
     */
    public PlayerAfkZoneData(UUID playerUuid) {
        this.playerUuid = playerUuid;
        this.currentZone = null;
        this.zoneEnterTime = 0;
        this.totalAfkTime = 0;
        this.rewardsReceived = 0;
    }
    
    public UUID getPlayerUuid() {
        return playerUuid;
    }
    
    public String getCurrentZone() {
        return currentZone;
    }
    
    public void setCurrentZone(String currentZone) {
        this.currentZone = currentZone;
    }
    
    public long getZoneEnterTime() {
        return zoneEnterTime;
    }
    
    public void setZoneEnterTime(long zoneEnterTime) {
        this.zoneEnterTime = zoneEnterTime;
    }
    
    public long getTotalAfkTime() {
        return totalAfkTime;
    }
    
    public void setTotalAfkTime(long totalAfkTime) {
        this.totalAfkTime = totalAfkTime;
    }
    
    /**
     * This adds to the running total with no bounds check, so a negative value lowers it.
     */
    public void addAfkTime(long time) {
        this.totalAfkTime += time;
    }
    
    public int getRewardsReceived() {
        return rewardsReceived;
    }
    
    public void setRewardsReceived(int rewardsReceived) {
        this.rewardsReceived = rewardsReceived;
    }
    
    /**
     * The counter only ever grows by one and is not tied to any zone.
     */
    public void incrementRewardsReceived() {
        this.rewardsReceived++;
    }
}
