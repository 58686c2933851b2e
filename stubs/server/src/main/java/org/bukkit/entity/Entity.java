// Stand-in for the Paper server API.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;

public interface Entity extends CommandSender {
    Location getLocation();
    World getWorld();
    EntityType getType();
    UUID getUniqueId();
    boolean teleport(Location location);
    CompletableFuture<Boolean> teleportAsync(Location location);
    void remove();
    boolean isDead();
    boolean isValid();
    int getFireTicks();
    void setFireTicks(int ticks);
    float getYaw();
    float getPitch();
    EntityDamageEvent getLastDamageCause();
    EntityScheduler getScheduler();
}
