// Stand-in for the Paper server: what every entity of the stand-in has.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.permissions.PermissionAttachmentInfo;

abstract class StandInEntity implements Entity {
    final StandInServer server;
    final UUID uuid;
    final EntityType type;
    final StandInPermissible perms = new StandInPermissible(this::isOp);
    private final EntityScheduler entityScheduler;
    volatile Location location;
    volatile boolean removed;
    int fireTicks;
    EntityDamageEvent lastDamageCause;

    StandInEntity(StandInServer server, EntityType type, UUID uuid, Location location) {
        this.server = server;
        this.uuid = uuid;
        this.type = type;
        this.location = location;
        this.entityScheduler = server.scheduler.entityScheduler(this);
    }

    /** Moves the entity, changing the world's entity list when the world changes. */
    void moveTo(Location target) {
        Location to = target.clone();
        if (to.getWorld() == null) to.setWorld(location.getWorld());
        World from = location.getWorld();
        location = to;
        if (from != to.getWorld() && !removed) {
            ((StandInWorld) from).removeEntity(this);
            ((StandInWorld) to.getWorld()).addEntity(this);
        }
    }

    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public EntityType getType() { return type; }
    @Override public UUID getUniqueId() { return uuid; }

    @Override public boolean teleport(Location target) {
        if (removed) return false;
        moveTo(target);
        return true;
    }

    /**
     * The future is already complete when returned, whereas Paper's may complete later, once the
     * target chunk has loaded.
     */
    @Override public CompletableFuture<Boolean> teleportAsync(Location target) { return CompletableFuture.completedFuture(teleport(target)); }

    @Override public void remove() {
        removed = true;
        ((StandInWorld) getWorld()).removeEntity(this);
    }

    @Override public boolean isDead() { return removed; }
    @Override public boolean isValid() { return !removed; }
    /** Kotlin's `fireTicks = ...` needs the getter as well as the setter. */
    @Override public int getFireTicks() { return fireTicks; }
    @Override public void setFireTicks(int ticks) { fireTicks = ticks; }
    @Override public float getYaw() { return location.getYaw(); }
    @Override public float getPitch() { return location.getPitch(); }
    @Override public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }
    @Override public EntityScheduler getScheduler() { return entityScheduler; }

    @Override public void sendMessage(String message) {}

    @Override public String getName() {
        String n = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    @Override public boolean isOp() { return false; }
    @Override public void setOp(boolean value) {}
    @Override public boolean hasPermission(String name) { return perms.hasPermission(name); }
    @Override public Set<PermissionAttachmentInfo> getEffectivePermissions() { return perms.getEffectivePermissions(); }

    @Override public String toString() { return getClass().getSimpleName() + "{" + getName() + ", " + uuid + "}"; }
}
