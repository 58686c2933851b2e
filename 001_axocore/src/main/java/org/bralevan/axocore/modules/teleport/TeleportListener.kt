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
        // Girar la cámara o moverse dentro del mismo bloque no cancela nada
        if (event.hasChangedBlock()) service.cancelPending(event.player)
    }
}
