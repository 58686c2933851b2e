/*
 * Cancels liquid flow, fire spread, block burning and ignition events when protection is enabled
 * and the manager reports the matching key as prevented for the event's world. Each handler
 * returns at once when the manager is disabled. Otherwise it picks a key from the block type or
 * the ignite cause and cancels the event. Flint-and-steel ignition is the only case that looks at
 * a player: bypass holders are let through, others are blocked and sent a message, and an ignition
 * with no player is cancelled outright.
 */
package org.bralevan.axocore.core.module.protection.listener.sub;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.module.protection.ProtectionManager;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockSpreadEvent;

public final class ProtectionBlockHandler {

    private final AxoCore plugin;
    private final ProtectionManager manager;

    public ProtectionBlockHandler(AxoCore plugin, ProtectionManager manager) {
        this.plugin  = plugin;
        this.manager = manager;
    }

    public void handleBlockFromTo(BlockFromToEvent event) {
        if (!manager.isEnabled()) return;
        Block block  = event.getBlock();
        World world  = block.getWorld();
        Material mat = block.getType();
        // Lava is tested first and returns. Water is stopped if either of its two keys is
        // prevented. Any other flowing material is never cancelled.
        if (mat == Material.LAVA && manager.isPrevented(world, "lava-flow", false))  { event.setCancelled(true); return; }
        if (mat == Material.WATER
                && (manager.isPrevented(world, "water-flow", false)
                || manager.isPrevented(world, "water-bucket-flow", false)))  { event.setCancelled(true); }
    }

    public void handleBlockSpread(BlockSpreadEvent event) {
        if (!manager.isEnabled()) return;
        World  world  = event.getBlock().getWorld();
        Material src  = event.getSource().getType();
        // Only fire and soul fire sources are tested, so spreads from any other source block are
        // left alone.
        if ((src == Material.FIRE || src == Material.SOUL_FIRE)
                && manager.isPrevented(world, "fire-spread", true))  { event.setCancelled(true); }
    }

    public void handleBlockBurn(BlockBurnEvent event) {
        if (!manager.isEnabled()) return;
        World world = event.getBlock().getWorld();
        // Burning reuses the fire-spread key, so one setting stops both spreading and burning.
        if (manager.isPrevented(world, "fire-spread", true))  { event.setCancelled(true); }
    }

    public void handleBlockIgnite(BlockIgniteEvent event) {
        if (!manager.isEnabled()) return;
        World world                    = event.getBlock().getWorld();
        BlockIgniteEvent.IgniteCause c = event.getCause();
        switch (c) {
            case LAVA -> { if (manager.isPrevented(world, "lava-fire-spread", true))        { event.setCancelled(true); }}
            case LIGHTNING -> { if (manager.isPrevented(world, "lightning-fire-spread", true)) { event.setCancelled(true); }}
            // A player holding the bypass permission ignites normally even when flint-fire is
            // prevented.
            case FLINT_AND_STEEL -> { if (manager.isPrevented(world, "flint-fire", false)) {
                Player player = event.getPlayer();
                if (player != null) {
                    if (!manager.hasBypass(player, "axocore.protection.fire.bypass")) {
                        event.setCancelled(true);
                        manager.sendBlockedMessage(player, "protection.fire-blocked");
                    }
                } else event.setCancelled(true);
            }}
            case SPREAD -> { if (manager.isPrevented(world, "fire-spread", true))            { event.setCancelled(true); }}
            // Any other ignite cause is never cancelled here.
            default -> {}
        }
    }
}
