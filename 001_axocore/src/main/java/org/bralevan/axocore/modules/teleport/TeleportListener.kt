package org.bralevan.axocore.modules.teleport

import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerMoveEvent

/**
 * Cancela el teletransporte pendiente (warmup) cuando el jugador cambia de bloque.
 */
class TeleportListener(
    private val service: TeleportService,
) : Listener {

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onMove(event: PlayerMoveEvent) {
        val from = event.from
        val to = event.to
        // Girar la cámara o moverse dentro del mismo bloque no cancela nada
        if (from.blockX == to.blockX && from.blockY == to.blockY && from.blockZ == to.blockZ) return
        service.cancelPending(event.player)
    }
}
