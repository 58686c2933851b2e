/*
 * Draws particle outlines for AFK zones on a repeating timer that runs every 10 ticks once start()
 * is called and stops after stop(). On each tick, the task walks every zone from the manager. It
 * sorts the two corner positions into min/max bounds and steps one block at a time along the
 * horizontal edges. Each point goes through spawnAt, which emits particles only when some player
 * in that world is within range. Because of this, distant zones cost a player scan but produce no
 * particles.
 */
package org.bralevan.axocore.core.module.afkzone.task;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.module.afkzone.AfkZoneManager;
import org.bralevan.axocore.core.module.afkzone.model.AfkZone;
import org.bralevan.axocore.util.SchedulerUtil;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;

/**
 * Spawnea partículas (FLAME si el tipo configurado no es válido) bordeando cada
 * AfkZone activa y completa que tiene {@code particlesEnabled: true}: recorre las
 * aristas horizontales del cuboide paralelas a X y a Z.
 */
public final class AfkZoneParticleTask {

    private final AxoCore   plugin;
    private final AfkZoneManager manager;
    /**
     * Non-null only while the timer is scheduled; start() and stop() use it to avoid double
     * scheduling and double cancelling.
     */
    private SchedulerUtil.CancellableTask task;

    public AfkZoneParticleTask(AxoCore plugin, AfkZoneManager manager) {
        this.plugin  = plugin;
        this.manager = manager;
    }

    public void start() {
        if (task != null) return;
        // The first run also waits 10 ticks, so the outline appears half a second after start().
        task = plugin.scheduler().runTimer(this::tick, 10L, 10L); // cada 0.5 s
    }

    public void stop() {
        // Clearing the handle lets a later start() schedule a fresh timer.
        if (task != null) { task.cancel(); task = null; }
    }

    private void tick() {
        for (AfkZone zone : manager.zones().getAllZones()) {
            if (!zone.isEnabled() || !zone.isParticlesEnabled()) continue;
            if (!zone.isComplete()) continue;

            Particle particle = Particle.FLAME;
            // The configured name is upper-cased and matched to an enum constant. An unknown name,
            // or a null type (which throws on toUpperCase), is caught and leaves FLAME in place.
            try { particle = Particle.valueOf(zone.getParticleType().toUpperCase()); }
            catch (Exception ignored) {}

            Location p1 = zone.getPos1();
            Location p2 = zone.getPos2();
            // Guards against a missing corner even after isComplete() has passed.
            if (p1 == null || p2 == null) continue;

            // Sorting each axis makes the outline the same whichever corner was set first.
            double minX = Math.min(p1.getX(), p2.getX());
            double maxX = Math.max(p1.getX(), p2.getX());
            double minY = Math.min(p1.getY(), p2.getY());
            double maxY = Math.max(p1.getY(), p2.getY());
            double minZ = Math.min(p1.getZ(), p2.getZ());
            double maxZ = Math.max(p1.getZ(), p2.getZ());
            double step  = 1.0;
            double offset = zone.getParticleOffset();
            // Zero or negative counts are raised to 1, so every point spawns at least one
            // particle.
            int    count  = Math.max(1, zone.getParticleCount());

            // Aristas paralelas a X y a Z en las combinaciones de Y/Z y X/Y mínimas y máximas
            for (double x = minX; x <= maxX; x += step) {
                // The +0.5 centres each particle on its block. For example, minX=10 and maxX=12
                // step x through 10, 11 and 12, giving particles at 10.5, 11.5 and 12.5 on each of
                // the four X-parallel edges.
                spawnAt(new Location(p1.getWorld(), x + 0.5, minY + 0.5, minZ + 0.5), particle, count, offset);
                spawnAt(new Location(p1.getWorld(), x + 0.5, maxY + 0.5, minZ + 0.5), particle, count, offset);
                spawnAt(new Location(p1.getWorld(), x + 0.5, minY + 0.5, maxZ + 0.5), particle, count, offset);
                spawnAt(new Location(p1.getWorld(), x + 0.5, maxY + 0.5, maxZ + 0.5), particle, count, offset);
            }
            // Corner blocks are hit by both loops, so they receive particles twice per tick.
            for (double z = minZ; z <= maxZ; z += step) {
                spawnAt(new Location(p1.getWorld(), minX + 0.5, minY + 0.5, z + 0.5), particle, count, offset);
                spawnAt(new Location(p1.getWorld(), maxX + 0.5, minY + 0.5, z + 0.5), particle, count, offset);
                spawnAt(new Location(p1.getWorld(), minX + 0.5, maxY + 0.5, z + 0.5), particle, count, offset);
                spawnAt(new Location(p1.getWorld(), maxX + 0.5, maxY + 0.5, z + 0.5), particle, count, offset);
            }
        }
    }

    /** Solo renderiza partículas si hay algún jugador a menos de 64 bloques. */
    private void spawnAt(Location loc, Particle particle, int count, double offset) {
        boolean near = false;
        for (Player p : loc.getWorld().getPlayers()) {
            // 4096 is 64 squared, so comparing squared distance avoids a square root.
            if (p.getLocation().distanceSquared(loc) < 4096) { near = true; break; }
        }
        if (!near) return;
        // The same offset spreads particles on all three axes, and an extra of 0.0 keeps them from
        // moving.
        loc.getWorld().spawnParticle(particle, loc, count, offset, offset, offset, 0.0);
    }
}
