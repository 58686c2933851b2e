/*
 * Forwards player join and quit events to VanishService, and cancels mob targeting and item pickup
 * for players in the vanished set.
 */
package org.bralevan.axocore.modules.vanish

import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.entity.EntityPickupItemEvent
import org.bukkit.event.entity.EntityTargetLivingEntityEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent

class VanishListener(
    private val service: VanishService,
) : Listener {

    @EventHandler(priority = EventPriority.HIGH)
    fun onJoin(event: PlayerJoinEvent) {
        service.onPlayerJoin(event.player)
    }

    @EventHandler(priority = EventPriority.HIGH)
    fun onQuit(event: PlayerQuitEvent) {
        service.onPlayerQuit(event.player)
    }

    /**
     * HIGHEST runs after the lower priorities, so this cancel overrides their decisions.
     * ignoreCancelled skips events that are already cancelled, and targets that are not players
     * return early.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onTarget(event: EntityTargetLivingEntityEvent) {
        val player = event.target as? Player ?: return
        if (service.isVanished(player)) {
            event.isCancelled = true
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onPickup(event: EntityPickupItemEvent) {
        // The same rule as onTarget applies here, this time to the entity that picks up the item.
        val player = event.entity as? Player ?: return
        if (service.isVanished(player)) {
            event.isCancelled = true
        }
    }
}
