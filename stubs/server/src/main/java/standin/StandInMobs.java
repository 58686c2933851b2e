// Stand-in for the Paper server: the entities that are not players, by type.
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Ghast;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Hoglin;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Shulker;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Snowman;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.WaterMob;
import org.bukkit.entity.Zoglin;
import org.bukkit.projectiles.ProjectileSource;

final class StandInMobs {
    static StandInEntity create(StandInServer s, EntityType type, Location l) {
        return switch (type) {
            case ZOMBIE, SKELETON, CREEPER, SPIDER, DROWNED, HUSK, ENDERMAN, RAVAGER, ZOMBIE_VILLAGER, WITHER -> new MonsterMob(s, type, l);
            case ZOGLIN -> new ZoglinMob(s, type, l);
            case PHANTOM -> new PhantomMob(s, type, l);
            case SHULKER -> new ShulkerMob(s, type, l);
            case SLIME -> new SlimeMob(s, type, l);
            case GHAST -> new GhastMob(s, type, l);
            case ENDER_DRAGON -> new DragonMob(s, type, l);
            case COW, PIG, SHEEP, CHICKEN, MOOSHROOM, HORSE, WOLF, CAT -> new AnimalMob(s, type, l);
            case HOGLIN -> new HoglinMob(s, type, l);
            case VILLAGER, WANDERING_TRADER -> new VillagerMob(s, type, l);
            case IRON_GOLEM -> new GolemMob(s, type, l);
            case SNOW_GOLEM -> new SnowmanMob(s, type, l);
            case SQUID -> new WaterMobImpl(s, type, l);
            case BAT -> new AmbientMob(s, type, l);
            case ARMOR_STAND -> new ArmorStandEntity(s, type, l);
            case ITEM_FRAME -> new ItemFrameEntity(s, type, l);
            case PAINTING -> new HangingEntity(s, type, l);
            case EXPERIENCE_ORB -> new OrbEntity(s, type, l);
            case TNT -> new TntEntity(s, type, l);
            case ARROW, FIREBALL, SMALL_FIREBALL, DRAGON_FIREBALL, WITHER_SKULL -> new ProjectileEntity(s, type, l);
            case MINECART -> new VehicleEntity(s, type, l);
            case PLAYER, ITEM -> throw new IllegalArgumentException("Cannot spawn an entity of type " + type);
            // Any type not listed becomes a plain entity with no living or mob interface, where
            // the server gives each type its own class.
            default -> new PlainEntity(s, type, l);
        };
    }

    private abstract static class Mob extends StandInLiving {
        Mob(StandInServer s, EntityType t, Location l) { super(s, t, UUID.randomUUID(), l); }
    }

    private abstract static class Thing extends StandInEntity {
        Thing(StandInServer s, EntityType t, Location l) { super(s, t, UUID.randomUUID(), l); }
    }

    static final class MonsterMob extends Mob implements Monster { MonsterMob(StandInServer s, EntityType t, Location l) { super(s, t, l); } }
    static final class ZoglinMob extends Mob implements Zoglin { ZoglinMob(StandInServer s, EntityType t, Location l) { super(s, t, l); } }
    static final class PhantomMob extends Mob implements Phantom { PhantomMob(StandInServer s, EntityType t, Location l) { super(s, t, l); } }
    static final class ShulkerMob extends Mob implements Shulker { ShulkerMob(StandInServer s, EntityType t, Location l) { super(s, t, l); } }
    static final class SlimeMob extends Mob implements Slime { SlimeMob(StandInServer s, EntityType t, Location l) { super(s, t, l); } }
    static final class GhastMob extends Mob implements Ghast { GhastMob(StandInServer s, EntityType t, Location l) { super(s, t, l); } }
    static final class DragonMob extends Mob implements EnderDragon { DragonMob(StandInServer s, EntityType t, Location l) { super(s, t, l); } }
    static final class AnimalMob extends Mob implements Animals { AnimalMob(StandInServer s, EntityType t, Location l) { super(s, t, l); } }
    static final class HoglinMob extends Mob implements Hoglin { HoglinMob(StandInServer s, EntityType t, Location l) { super(s, t, l); } }
    static final class VillagerMob extends Mob implements AbstractVillager { VillagerMob(StandInServer s, EntityType t, Location l) { super(s, t, l); } }
    static final class GolemMob extends Mob implements IronGolem { GolemMob(StandInServer s, EntityType t, Location l) { super(s, t, l); } }
    static final class SnowmanMob extends Mob implements Snowman { SnowmanMob(StandInServer s, EntityType t, Location l) { super(s, t, l); } }
    static final class WaterMobImpl extends Mob implements WaterMob { WaterMobImpl(StandInServer s, EntityType t, Location l) { super(s, t, l); } }
    static final class AmbientMob extends Mob implements Ambient { AmbientMob(StandInServer s, EntityType t, Location l) { super(s, t, l); } }
    static final class ArmorStandEntity extends Mob implements ArmorStand { ArmorStandEntity(StandInServer s, EntityType t, Location l) { super(s, t, l); } }
    static final class ItemFrameEntity extends Thing implements ItemFrame { ItemFrameEntity(StandInServer s, EntityType t, Location l) { super(s, t, l); } }
    static final class HangingEntity extends Thing implements Hanging { HangingEntity(StandInServer s, EntityType t, Location l) { super(s, t, l); } }
    static final class VehicleEntity extends Thing implements Vehicle { VehicleEntity(StandInServer s, EntityType t, Location l) { super(s, t, l); } }
    static final class PlainEntity extends Thing { PlainEntity(StandInServer s, EntityType t, Location l) { super(s, t, l); } }

    static final class OrbEntity extends Thing implements ExperienceOrb { OrbEntity(StandInServer s, EntityType t, Location l) { super(s, t, l); } }

    static final class TntEntity extends Thing implements TNTPrimed {
        TntEntity(StandInServer s, EntityType t, Location l) { super(s, t, l); }
        /**
         * This is always null, where the server returns the entity that ignited the TNT, if any.
         */
        @Override public Entity getSource() { return null; }
    }

    static final class ProjectileEntity extends Thing implements Projectile {
        ProjectileEntity(StandInServer s, EntityType t, Location l) { super(s, t, l); }
        /**
         * This is always null, where the server returns the shooter the projectile was given.
         */
        @Override public ProjectileSource getShooter() { return null; }
    }
}
