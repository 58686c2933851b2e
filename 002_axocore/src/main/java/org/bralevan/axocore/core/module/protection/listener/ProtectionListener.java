/*
 * Bukkit listener that enforces the world protection rules held by ProtectionManager. Block flow,
 * spread, burn and ignite events go to a block handler. Explosion, damage, block-change and
 * transformation events go to an entity handler. The rest are decided here. Each inline handler
 * returns early when protection is disabled and asks the manager whether the action is prevented
 * or not allowed in the relevant world. It then checks hasBypass with an action-specific
 * permission, and finally cancels the event and usually sends a throttled denial message.
 */
package org.bralevan.axocore.core.module.protection.listener;

import org.bralevan.axocore.AxoCore;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Every handler runs at HIGHEST priority with ignoreCancelled, so it sees the outcome of
 * lower-priority listeners and skips events they already cancelled.
 */
public final class ProtectionListener implements Listener {

    private final AxoCore plugin;
    private final org.bralevan.axocore.core.module.protection.ProtectionManager manager;
    /**
     * Both sub-handlers get this listener's manager instance, so they read the same config and
     * share the same message throttle.
     */
    private final org.bralevan.axocore.core.module.protection.listener.sub.ProtectionBlockHandler blockHandler;
    private final org.bralevan.axocore.core.module.protection.listener.sub.ProtectionEntityHandler entityHandler;

    public ProtectionListener(AxoCore plugin, org.bralevan.axocore.core.module.protection.ProtectionManager manager) {
        this.plugin = plugin;
        this.manager = manager;
        this.blockHandler = new org.bralevan.axocore.core.module.protection.listener.sub.ProtectionBlockHandler(plugin, manager);
        this.entityHandler = new org.bralevan.axocore.core.module.protection.listener.sub.ProtectionEntityHandler(plugin, manager);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockFromTo(BlockFromToEvent event) {
        blockHandler.handleBlockFromTo(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockSpread(BlockSpreadEvent event) {
        blockHandler.handleBlockSpread(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBurn(BlockBurnEvent event) {
        blockHandler.handleBlockBurn(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockIgnite(BlockIgniteEvent event) {
        blockHandler.handleBlockIgnite(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPortalCreate(PortalCreateEvent event) {
        if (!manager.isEnabled()) return;
        World w = event.getWorld();
        // Portal creation is blocked only where prevent.portal-creation is set to true, because
        // the default passed here is false.
        if (manager.isPrevented(w, "portal-creation", false)) {
            // A player creator may bypass with the build permission and is told when blocked. Any
            // other creator, including none at all, gets no bypass and no message.
            if (event.getEntity() instanceof Player player) {
                if (!manager.hasBypass(player, "axocore.protection.build.bypass")) {
                    event.setCancelled(true);
                    manager.sendBlockedMessage(player, "protection.build-blocked");
                }
            } else {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onExplosionPrime(ExplosionPrimeEvent event) {
        entityHandler.handleExplosionPrime(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        entityHandler.handleEntityExplode(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        entityHandler.handleBlockExplode(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        entityHandler.handleEntityDamageByEntity(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        entityHandler.handleEntityChangeBlock(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityTransform(EntityTransformEvent event) {
        entityHandler.handleEntityTransform(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityTarget(EntityTargetEvent event) {
        if (!manager.isEnabled()) return;
        // Only mobs that target a player are checked; other targets pass through. No message is
        // sent for this denial.
        if (event.getTarget() instanceof Player player) {
            World world = player.getWorld();
            if (manager.isPrevented(world, "entity-target", false) && !manager.hasBypass(player, "axocore.protection.entitytarget.bypass")) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!manager.isEnabled()) return;
        World world = event.getLocation().getWorld();
        // isSpawnBlocked would also return false for a null world; this exits before the lookup.
        if (world == null) return;
        // Unlike the other checks, there is no default and no bypass here: only an explicit true
        // entry for the entity type blocks the spawn.
        if (manager.isSpawnBlocked(world, event.getEntityType())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!manager.isEnabled()) return;
        Player player = event.getPlayer();
        World world = player.getWorld();
        // A missing players.block-break key means allowed. The event is cancelled only when the
        // config says false and the player lacks every bypass.
        if (!manager.isPlayerAllowed(world, "block-break", true) && !manager.hasBypass(player, "axocore.protection.build.bypass")) {
            event.setCancelled(true);
            manager.sendBlockedMessage(player, "protection.build-blocked");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!manager.isEnabled()) return;
        Player player = event.getPlayer();
        World world = player.getWorld();
        // Same rule as block breaking, under players.block-place.
        if (!manager.isPlayerAllowed(world, "block-place", true) && !manager.hasBypass(player, "axocore.protection.build.bypass")) {
            event.setCancelled(true);
            manager.sendBlockedMessage(player, "protection.build-blocked");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        if (!manager.isEnabled()) return;
        Player player = event.getPlayer();
        World world = player.getWorld();
        // Emptying and filling share the players.bucket-use key and the build bypass, so one
        // setting governs both directions.
        if (!manager.isPlayerAllowed(world, "bucket-use", true) && !manager.hasBypass(player, "axocore.protection.build.bypass")) {
            event.setCancelled(true);
            manager.sendBlockedMessage(player, "protection.build-blocked");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        if (!manager.isEnabled()) return;
        Player player = event.getPlayer();
        World world = player.getWorld();
        if (!manager.isPlayerAllowed(world, "bucket-use", true) && !manager.hasBypass(player, "axocore.protection.build.bypass")) {
            event.setCancelled(true);
            manager.sendBlockedMessage(player, "protection.build-blocked");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!manager.isEnabled()) return;
        Player player = event.getPlayer();
        World world = player.getWorld();

        ItemStack item = event.getItem();
        // Fire charges are treated the same as flint and steel.
        if (item != null && (item.getType() == Material.FLINT_AND_STEEL || item.getType() == Material.FIRE_CHARGE)) {
            // Either gate blocks fire: players.flint-and-steel set to false, or prevent.flint-fire
            // set to true. With neither key present, the defaults true and false let the use
            // through.
            if (!manager.isPlayerAllowed(world, "flint-and-steel", true) || manager.isPrevented(world, "flint-fire", false)) {
                if (!manager.hasBypass(player, "axocore.protection.fire.bypass")) {
                    event.setCancelled(true);
                    event.setUseItemInHand(Event.Result.DENY);
                    manager.sendBlockedMessage(player, "protection.fire-blocked");
                    // Returning here skips the block-interaction check, so a denied fire attempt
                    // sends only the fire message and not a second interact message.
                    return;
                }
            }
        }

        // Only right clicks on a block are checked for interaction; left clicks and clicks in the
        // air pass.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            Block clicked = event.getClickedBlock();
            // isInteractiveBlock narrows this to usable blocks, so right-clicking plain blocks is
            // not treated as interaction.
            if (clicked != null && isInteractiveBlock(clicked.getType())) {
                if (!manager.isPlayerAllowed(world, "interact", true) && !manager.hasBypass(player, "axocore.protection.interact.bypass")) {
                    event.setCancelled(true);
                    event.setUseInteractedBlock(Event.Result.DENY);
                    manager.sendBlockedMessage(player, "protection.interact-blocked");
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        if (!manager.isEnabled()) return;
        Player player = event.getPlayer();
        World world = player.getWorld();
        Entity entity = event.getRightClicked();

        // Armor stands use players.armor-stand and item frames use players.item-frame. Both share
        // the interact bypass and the entity-blocked message. Other entities are not checked.
        if (entity instanceof ArmorStand) {
            if (!manager.isPlayerAllowed(world, "armor-stand", true) && !manager.hasBypass(player, "axocore.protection.interact.bypass")) {
                event.setCancelled(true);
                manager.sendBlockedMessage(player, "protection.entity-blocked");
                return;
            }
        } else if (entity instanceof ItemFrame || isGlowItemFrame(entity)) {
            if (!manager.isPlayerAllowed(world, "item-frame", true) && !manager.hasBypass(player, "axocore.protection.interact.bypass")) {
                event.setCancelled(true);
                manager.sendBlockedMessage(player, "protection.entity-blocked");
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerInteractAtEntity(PlayerInteractAtEntityEvent event) {
        if (!manager.isEnabled()) return;
        Player player = event.getPlayer();
        World world = player.getWorld();
        Entity entity = event.getRightClicked();

        // Applies the same armor-stand rule to the at-entity variant of the interaction event.
        // Item frames are handled only in onPlayerInteractEntity and onHangingBreakByEntity.
        if (entity instanceof ArmorStand) {
            if (!manager.isPlayerAllowed(world, "armor-stand", true) && !manager.hasBypass(player, "axocore.protection.interact.bypass")) {
                event.setCancelled(true);
                manager.sendBlockedMessage(player, "protection.entity-blocked");
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHangingBreakByEntity(HangingBreakByEntityEvent event) {
        if (!manager.isEnabled()) return;
        Entity remover = event.getRemover();
        // Only breaks by a player are checked; a frame removed by any other remover passes.
        if (remover instanceof Player player) {
            World world = player.getWorld();
            Entity entity = event.getEntity();
            // Breaking a frame uses the same item-frame key as interacting with one.
            if (entity instanceof ItemFrame || isGlowItemFrame(entity)) {
                if (!manager.isPlayerAllowed(world, "item-frame", true) && !manager.hasBypass(player, "axocore.protection.interact.bypass")) {
                    event.setCancelled(true);
                    manager.sendBlockedMessage(player, "protection.entity-blocked");
                }
            }
        }
    }

    /**
     * Compares the entity type's name as a string rather than a type constant, and returns false
     * for a null entity.
     */
    private boolean isGlowItemFrame(Entity entity) {
        return entity != null && entity.getType().name().equals("GLOW_ITEM_FRAME");
    }

    private boolean isInteractiveBlock(Material material) {
        if (material == null) return false;
        String name = material.name();
        // Anything that Bukkit does not report as interactable is rejected before the name filters
        // run.
        if (!material.isInteractable()) return false;
        // Stairs, slabs, fences, walls, pumpkins and redstone dust are not treated as interactive
        if (name.endsWith("_STAIRS") || name.endsWith("_SLAB") || name.endsWith("_FENCE") || name.endsWith("_WALL")) return false;
        if (name.equals("PUMPKIN") || name.equals("REDSTONE_WIRE")) return false;
        // Names that reach here count as interactive, for example OAK_DOOR or OAK_FENCE_GATE.
        // Suffix matching is exact, so OAK_FENCE was excluded above but the gate, ending in _GATE,
        // was not.
        return true;
    }
}
