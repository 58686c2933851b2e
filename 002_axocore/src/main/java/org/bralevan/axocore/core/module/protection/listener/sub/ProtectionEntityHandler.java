/*
 * Decides, for explosion, damage, block-change and transform events, whether to cancel them or
 * empty their block list. It maps the entity or block type to a config key and asks
 * ProtectionManager whether that key is prevented in the event's world. Every handler returns
 * early when protection is disabled. Checks then run in a fixed order, and most return after the
 * first cancellation, so the first matching key wins. Some types also have a second key: creeper,
 * wither skull and wither explosions can go ahead with an emptied block list, and fireball primes
 * can go ahead without fire. Armor stand and item frame hits are blocked only when getPlayerSource
 * finds a player without the bypass permission.
 */
package org.bralevan.axocore.core.module.protection.listener.sub;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.module.protection.ProtectionManager;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;

public final class ProtectionEntityHandler {

    private final AxoCore plugin;
    private final ProtectionManager manager;

    public ProtectionEntityHandler(AxoCore plugin, ProtectionManager manager) {
        this.plugin  = plugin;
        this.manager = manager;
    }

    public void handleExplosionPrime(ExplosionPrimeEvent event) {
        if (!manager.isEnabled()) return;
        Entity entity = event.getEntity();
        World world   = entity.getWorld();
        EntityType t  = entity.getType();

        // isTnt leaves the TNT minecart out, so it is read only under its own key.
        if (isTnt(t) && manager.isPrevented(world, "tnt-explosion", false))  { event.setCancelled(true); return; }
        if (isTntMinecart(t) && manager.isPrevented(world, "tnt-minecart-explosion", false))  { event.setCancelled(true); return; }
        if (t == EntityType.CREEPER && manager.isPrevented(world, "creeper-explosion", false))  { event.setCancelled(true); return; }
        // Fireballs test two keys independently. With only fireball-fire prevented, the explosion
        // still happens, but setFire(false) removes its fire. The return skips the remaining type
        // checks.
        if (isFireball(t)) {
            if (manager.isPrevented(world, "fireball-explosion", false)) event.setCancelled(true);
            if (manager.isPrevented(world, "fireball-fire", false))      event.setFire(false);
            return;
        }
        if (isWindCharge(t) && manager.isPrevented(world, "wind-charge-explosion", false)) { event.setCancelled(true); return; }
        if (t == EntityType.WITHER_SKULL && manager.isPrevented(world, "wither-skull-explosion", false)) { event.setCancelled(true); return; }
        if (t == EntityType.WITHER && manager.isPrevented(world, "wither-spawn-explosion", false)) { event.setCancelled(true); return; }
        if (t == EntityType.END_CRYSTAL && manager.isPrevented(world, "end-crystal-explosion", false)) { event.setCancelled(true); }
    }

    public void handleEntityExplode(EntityExplodeEvent event) {
        if (!manager.isEnabled()) return;
        Entity entity = event.getEntity();
        // The world comes from the event location, or else from the entity. With neither, nothing
        // is changed. Explosions with no entity skip every type check below.
        World world   = event.getLocation().getWorld();
        if (world == null && entity != null) world = entity.getWorld();
        if (world == null) return;

        if (entity != null) {
            EntityType t = entity.getType();
            if (isTnt(t) && manager.isPrevented(world, "tnt-explosion", false))  { event.setCancelled(true); return; }
            if (isTntMinecart(t) && manager.isPrevented(world, "tnt-minecart-explosion", false))  { event.setCancelled(true); return; }
            if (t == EntityType.CREEPER) {
                if (manager.isPrevented(world, "creeper-explosion", false))  { event.setCancelled(true); return; }
                // Clearing the block list lets the explosion happen while no blocks are destroyed
                // by it. This only runs when creeper-explosion itself is not prevented.
                if (manager.isPrevented(world, "creeper-block-damage", false))  event.blockList().clear();
            }
            if (isFireball(t) && manager.isPrevented(world, "fireball-explosion", false))  { event.setCancelled(true); return; }
            if (isWindCharge(t) && manager.isPrevented(world, "wind-charge-explosion", false)) { event.setCancelled(true); return; }
            if (t == EntityType.WITHER_SKULL) {
                if (manager.isPrevented(world, "wither-skull-explosion", false)) { event.setCancelled(true); return; }
                if (manager.isPrevented(world, "wither-block-damage", false))    event.blockList().clear();
            }
            // The wither's own explosion shares wither-block-damage with wither skulls for the
            // block-list-only case.
            if (t == EntityType.WITHER) {
                if (manager.isPrevented(world, "wither-spawn-explosion", false)) { event.setCancelled(true); return; }
                if (manager.isPrevented(world, "wither-block-damage", false))    event.blockList().clear();
            }
            if (t == EntityType.END_CRYSTAL && manager.isPrevented(world, "end-crystal-explosion", false)) { event.setCancelled(true); return; }
            // The ender dragon case only empties the block list and never cancels the explosion.
            if (t == EntityType.ENDER_DRAGON && manager.isPrevented(world, "ender-dragon-block-damage", false)) { event.blockList().clear(); }
        }
    }

    public void handleBlockExplode(BlockExplodeEvent event) {
        if (!manager.isEnabled()) return;
        Block block   = event.getBlock();
        World world   = block.getWorld();
        Material mat  = block.getType();

        // Beds are recognised by the _BED suffix of the block's material name. Both bed and
        // respawn anchor cancel the event and also empty its block list.
        if (isBed(mat) && manager.isPrevented(world, "bed-explosion", false)) {
            event.setCancelled(true); event.blockList().clear(); return;
        }
        if (mat == Material.RESPAWN_ANCHOR && manager.isPrevented(world, "respawn-anchor-explosion", false)) {
            event.setCancelled(true); event.blockList().clear();
        }
    }

    public void handleEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!manager.isEnabled()) return;
        Entity victim = event.getEntity();
        Entity damager = event.getDamager();
        World world = victim.getWorld();
        EntityType damagerType = damager.getType();

        // Player victims have a key per damager type. Wither and wither skull damage share one
        // key.
        if (victim instanceof Player) {
            if (isTnt(damagerType) && manager.isPrevented(world, "tnt-player-damage", false)) { event.setCancelled(true); return; }
            if (isTntMinecart(damagerType) && manager.isPrevented(world, "tnt-minecart-player-damage", false)) { event.setCancelled(true); return; }
            if (damagerType == EntityType.CREEPER && manager.isPrevented(world, "creeper-player-damage", false)) { event.setCancelled(true); return; }
            if (isFireball(damagerType) && manager.isPrevented(world, "fireball-player-damage", false)) { event.setCancelled(true); return; }
            if ((damagerType == EntityType.WITHER_SKULL || damagerType == EntityType.WITHER)
                    && manager.isPrevented(world, "wither-skull-player-damage", false)) { event.setCancelled(true); return; }
        }
        // Dropped item victims only have keys for TNT, TNT minecart and creeper damage.
        if (victim instanceof Item) {
            if (isTnt(damagerType) && manager.isPrevented(world, "tnt-item-damage", false)) { event.setCancelled(true); return; }
            if (isTntMinecart(damagerType) && manager.isPrevented(world, "tnt-minecart-item-damage", false)) { event.setCancelled(true); return; }
            if (damagerType == EntityType.CREEPER && manager.isPrevented(world, "creeper-item-damage", false)) { event.setCancelled(true); return; }
        }
        // The armor-stand key is read through isPlayerAllowed, not isPrevented. Damage without a
        // player source, such as an explosion not traced to a player, is not blocked here.
        if (victim instanceof ArmorStand && !manager.isPlayerAllowed(world, "armor-stand", true)) {
            Player source = getPlayerSource(damager);
            if (source != null && !manager.hasBypass(source, "axocore.protection.interact.bypass")) {
                event.setCancelled(true);
                manager.sendBlockedMessage(source, "protection.entity-blocked");
                return;
            }
        }
        // Glow item frames are matched by type name and share the item-frame key. No return
        // follows because this is the last check.
        if ((victim instanceof ItemFrame || isGlowItemFrame(victim))
                && !manager.isPlayerAllowed(world, "item-frame", true)) {
            Player source = getPlayerSource(damager);
            if (source != null && !manager.hasBypass(source, "axocore.protection.interact.bypass")) {
                event.setCancelled(true);
                manager.sendBlockedMessage(source, "protection.entity-blocked");
            }
        }
    }

    public void handleEntityChangeBlock(EntityChangeBlockEvent event) {
        if (!manager.isEnabled()) return;
        Entity entity = event.getEntity();
        World world   = event.getBlock().getWorld();
        EntityType t  = entity.getType();

        // Each mob type has its own key. Zombies, zombie villagers, husks and drowned are only
        // stopped when the target is a door or trapdoor, for example a husk on a block whose name
        // ends in _DOOR.
        if (t == EntityType.ENDERMAN && manager.isPrevented(world, "enderman-pickup", false))  { event.setCancelled(true); return; }
        if (t == EntityType.RAVAGER && manager.isPrevented(world, "ravager-block-damage", false))  { event.setCancelled(true); return; }
        if (t == EntityType.SHEEP && manager.isPrevented(world, "sheep-eat-grass", false))  { event.setCancelled(true); return; }
        if (t == EntityType.WITHER && manager.isPrevented(world, "wither-block-damage", false))  { event.setCancelled(true); return; }
        if (t == EntityType.ENDER_DRAGON && manager.isPrevented(world, "ender-dragon-block-damage", false))  { event.setCancelled(true); return; }
        if (isZombie(t) && isDoor(event.getBlock().getType()) && manager.isPrevented(world, "zombie-door-break", false))  { event.setCancelled(true); }
    }

    public void handleEntityTransform(EntityTransformEvent event) {
        if (!manager.isEnabled()) return;
        Entity entity = event.getEntity();
        World world   = entity.getWorld();
        EntityTransformEvent.TransformReason r = event.getTransformReason();

        // Only the LIGHTNING case looks at the entity type. The other reasons are judged by reason
        // alone, and reasons not listed fall through with no change.
        switch (r) {
            case LIGHTNING -> {
                if (entity.getType() == EntityType.CREEPER && manager.isTransformationPrevented(world, "charged-creeper", false)) { event.setCancelled(true); return; }
                if (entity.getType() == EntityType.VILLAGER && manager.isTransformationPrevented(world, "witch", false)) { event.setCancelled(true); return; }
                if (entity.getType() == EntityType.PIG && manager.isTransformationPrevented(world, "zombified-piglin", false)) { event.setCancelled(true); return; }
                // Cows and mooshrooms struck by lightning are both governed by the mooshroom key.
                if ((entity.getType() == EntityType.COW || isMooshroom(entity.getType())) && manager.isTransformationPrevented(world, "mooshroom", false)) { event.setCancelled(true); }
            }
            case INFECTION -> { if (manager.isTransformationPrevented(world, "zombie-villager", false)) event.setCancelled(true); }
            case CURED -> { if (manager.isTransformationPrevented(world, "villager-cure", false)) event.setCancelled(true); }
            case DROWNED -> { if (manager.isTransformationPrevented(world, "drowned", false)) event.setCancelled(true); }
            // This shares zombified-piglin with the lightning-struck pig case, so one setting
            // covers both paths.
            case PIGLIN_ZOMBIFIED -> { if (manager.isTransformationPrevented(world, "zombified-piglin", false)) event.setCancelled(true); }
        }
    }

    private boolean isTnt(EntityType t) {
        // Any name containing TNT counts except the TNT minecart, which has its own keys; a null
        // type throws.
        return t == EntityType.TNT || (t.name().contains("TNT") && !isTntMinecart(t));
    }

    /**
     * Unlike isTnt, a null type returns false. Three name forms are accepted, compared as plain
     * strings.
     */
    private boolean isTntMinecart(EntityType t) {
        if (t == null) return false;
        String name = t.name();
        return name.equals("TNT_MINECART") || name.equals("MINECART_TNT") || name.contains("TNT_MINECART");
    }

    /**
     * Beyond the three listed types, any type whose name contains FIREBALL also counts.
     */
    private boolean isFireball(EntityType t) {
        return t == EntityType.FIREBALL || t == EntityType.SMALL_FIREBALL || t == EntityType.DRAGON_FIREBALL || t.name().contains("FIREBALL");
    }

    private boolean isWindCharge(EntityType t) {
        String name = t.name();
        return name.contains("WIND_CHARGE");
    }

    private boolean isBed(Material mat) {
        return mat != null && mat.name().endsWith("_BED");
    }

    /**
     * A null material returns false. Both _DOOR and _TRAPDOOR suffixes match.
     */
    private boolean isDoor(Material mat) {
        if (mat == null) return false;
        String name = mat.name();
        return name.endsWith("_DOOR") || name.endsWith("_TRAPDOOR");
    }

    private boolean isMooshroom(EntityType t) {
        return t == EntityType.MOOSHROOM || t.name().equals("MUSHROOM_COW");
    }

    private boolean isZombie(EntityType t) {
        return t == EntityType.ZOMBIE || t == EntityType.ZOMBIE_VILLAGER || t == EntityType.HUSK || t == EntityType.DROWNED;
    }

    /**
     * A null entity returns false rather than throwing.
     */
    private boolean isGlowItemFrame(Entity entity) {
        return entity != null && entity.getType().name().equals("GLOW_ITEM_FRAME");
    }

    /**
     * The player is found in one of three ways: as the damager itself, as a projectile's shooter,
     * or as the source of primed TNT. Anything else, such as an arrow shot by a non-player,
     * returns null, so the caller does not block it.
     */
    private Player getPlayerSource(Entity damager) {
        if (damager instanceof Player p) return p;
        if (damager instanceof Projectile proj && proj.getShooter() instanceof Player p) return p;
        if (damager instanceof TNTPrimed tnt && tnt.getSource() instanceof Player p) return p;
        return null;
    }
}
