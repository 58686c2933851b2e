// Stand-in for the Paper server: what every entity of the stand-in has.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;

abstract class StandInEntity implements Entity {
    final StandInServer server;
    final int id;
    final UUID uuid;
    final EntityType type;
    final StandInPermissible perms = new StandInPermissible(this, this::isOp);
    private final EntityScheduler entityScheduler;
    volatile Location location;
    volatile boolean removed;
    boolean invulnerable;
    int fireTicks;
    EntityDamageEvent lastDamageCause;

    StandInEntity(StandInServer server, EntityType type, UUID uuid, Location location) {
        this.server = server;
        this.id = server.nextEntityId();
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
    @Override public int getEntityId() { return id; }
    @Override public boolean teleport(Location target) { return teleport(target, PlayerTeleportEvent.TeleportCause.PLUGIN); }

    @Override public boolean teleport(Location target, PlayerTeleportEvent.TeleportCause cause) {
        if (removed) return false;
        moveTo(target);
        return true;
    }

    @Override public CompletableFuture<Boolean> teleportAsync(Location target) { return CompletableFuture.completedFuture(teleport(target)); }

    @Override public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> near = new ArrayList<>(getWorld().getNearbyEntities(location, x, y, z));
        near.remove(this);
        return near;
    }

    @Override public void remove() {
        removed = true;
        ((StandInWorld) getWorld()).removeEntity(this);
    }

    @Override public boolean isDead() { return removed; }
    @Override public boolean isValid() { return !removed; }
    @Override public boolean isInvulnerable() { return invulnerable; }
    @Override public void setInvulnerable(boolean flag) { invulnerable = flag; }
    @Override public int getFireTicks() { return fireTicks; }
    @Override public void setFireTicks(int ticks) { fireTicks = ticks; }
    @Override public float getYaw() { return location.getYaw(); }
    @Override public float getPitch() { return location.getPitch(); }
    @Override public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }
    @Override public void setLastDamageCause(EntityDamageEvent event) { lastDamageCause = event; }
    @Override public EntityScheduler getScheduler() { return entityScheduler; }
    @Override public boolean hasMetadata(String metadataKey) { return false; }

    @Override public void sendMessage(String message) {}

    @Override public String getName() {
        String n = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    @Override public boolean isOp() { return false; }
    @Override public void setOp(boolean value) {}
    @Override public boolean isPermissionSet(String name) { return perms.isPermissionSet(name); }
    @Override public boolean isPermissionSet(Permission perm) { return perms.isPermissionSet(perm.getName()); }
    @Override public boolean hasPermission(String name) { return perms.hasPermission(name); }
    @Override public boolean hasPermission(Permission perm) { return perms.hasPermission(perm); }
    @Override public PermissionAttachment addAttachment(Plugin plugin) { return perms.addAttachment(plugin); }

    @Override public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        PermissionAttachment attachment = perms.addAttachment(plugin);
        attachment.setPermission(name, value);
        return attachment;
    }

    @Override public void removeAttachment(PermissionAttachment attachment) { perms.removeAttachment(attachment); }
    @Override public void recalculatePermissions() {}
    @Override public Set<PermissionAttachmentInfo> getEffectivePermissions() { return perms.getEffectivePermissions(); }

    @Override public String toString() { return getClass().getSimpleName() + "{" + getName() + ", " + uuid + "}"; }
}
