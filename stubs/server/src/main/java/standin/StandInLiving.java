// Stand-in for the Paper server: health, attributes and damage of living entities.
package standin;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;

abstract class StandInLiving extends StandInEntity implements LivingEntity {
    private final Map<Attribute, StandInAttribute> attributes = new EnumMap<>(Attribute.class);
    volatile double health = 20;
    Player killer;

    StandInLiving(StandInServer server, EntityType type, UUID uuid, Location location) { super(server, type, uuid, location); }

    @Override public synchronized AttributeInstance getAttribute(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, StandInAttribute::new);
    }

    double maxHealth() { return getAttribute(Attribute.MAX_HEALTH).getValue(); }

    @Override public double getHealth() { return health; }

    @Override public void setHealth(double value) {
        if (value < 0 || value > maxHealth()) {
            throw new IllegalArgumentException("Health value (" + value + ") must be between 0 and " + maxHealth());
        }
        health = value;
        if (value == 0) die();
    }

    /** Fires the damage event and, unless it is cancelled, takes the damage; true if the entity died of it. */
    boolean applyDamage(EntityDamageEvent event) {
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        lastDamageCause = event;
        killer = event instanceof EntityDamageByEntityEvent e && e.getDamager() instanceof Player p ? p : null;
        double left = Math.max(0, health - event.getFinalDamage());
        health = left;
        if (left == 0) { die(); return true; }
        return false;
    }

    /** Death of a mob: the death event, then the mob is gone. */
    void die() {
        if (removed) return;
        // The drop list is always empty, where the server fills it with the mob's loot.
        server.getPluginManager().callEvent(new EntityDeathEvent(this, new java.util.ArrayList<>()));
        remove();
    }

    @Override public Player getKiller() { return killer; }

    @Override public Block getTargetBlockExact(int maxDistance) {
        // Eye height is 1.62 for every living type, and the ray is sampled at points 0.05 apart,
        // unlike the server's exact ray trace from each entity's own eye height.
        Location eye = getLocation().add(0, 1.62, 0);
        double yaw = Math.toRadians(eye.getYaw());
        double pitch = Math.toRadians(eye.getPitch());
        double dx = -Math.sin(yaw) * Math.cos(pitch);
        double dy = -Math.sin(pitch);
        double dz = Math.cos(yaw) * Math.cos(pitch);
        for (double d = 0; d <= maxDistance; d += 0.05) {
            Block block = getWorld().getBlockAt((int) Math.floor(eye.getX() + dx * d), (int) Math.floor(eye.getY() + dy * d),
                    (int) Math.floor(eye.getZ() + dz * d));
            if (!block.getType().isAir() && !block.isLiquid()) return block;
        }
        return null;
    }
}
