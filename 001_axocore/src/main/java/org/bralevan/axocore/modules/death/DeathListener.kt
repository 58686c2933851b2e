/*
 * Handles player deaths and respawns for the death module, leaving the logic to DeathService and
 * the timing to Scheduler. A death records the back location and effects, sets the message,
 * applies keep permissions and may force a respawn. A death respawn then opens the selector.
 */
package org.bralevan.axocore.modules.death

import org.bralevan.axocore.core.scheduler.Scheduler
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.entity.PlayerDeathEvent
import org.bukkit.event.player.PlayerRespawnEvent

class DeathListener(
    private val deathService: DeathService,
    private val scheduler: Scheduler
) : Listener {

    @EventHandler(priority = EventPriority.HIGH)
    fun onPlayerDeath(event: PlayerDeathEvent) {
        val player = event.entity
        if (!deathService.isEnabled) return

        deathService.handleDeath(player)
        deathService.handleDeathMessage(event)

        // Drops are cleared as well, so kept items are not also dropped on the ground.
        if (player.hasPermission("axocore.death.keepinventory")) {
            event.keepInventory = true
            event.drops.clear()
        }

        if (player.hasPermission("axocore.death.keepxp")) {
            event.keepLevel = true
            event.droppedExp = 0
        }

        if (deathService.isAutoRespawn) {
            // Waiting one tick lets the death event finish first; the isDead check skips players
            // already respawned by then.
            scheduler.runLaterSync(1L) {
                if (player.isDead) {
                    player.spigot().respawn()
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onPlayerRespawn(event: PlayerRespawnEvent) {
        val player = event.player
        // Leaving the End also respawns the player; the selector is only for a death.
        if (!deathService.isEnabled || event.respawnReason != PlayerRespawnEvent.RespawnReason.DEATH) return

        if (deathService.isGuiEnabled) {
            scheduler.runLaterSync(3L) {
                deathService.openRespawnSelector(player)
            }
        }
    }
}
