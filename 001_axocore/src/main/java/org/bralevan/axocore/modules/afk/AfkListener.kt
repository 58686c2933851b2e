package org.bralevan.axocore.modules.afk

import io.papermc.paper.event.player.AsyncChatEvent
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerCommandPreprocessEvent
import org.bukkit.event.player.PlayerMoveEvent
import org.bukkit.event.player.PlayerQuitEvent

class AfkListener(
    private val service: AfkService,
) : Listener {

    /** Solo cuenta pasar a otro bloque; girar la cámara no saca del AFK. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onMove(event: PlayerMoveEvent) {
        if (event.hasChangedBlock()) service.onActivity(event.player)
    }

    /** Escribir cuenta aunque otro módulo cancele el mensaje (por ejemplo, un jugador silenciado). */
    @EventHandler(priority = EventPriority.MONITOR)
    fun onChat(event: AsyncChatEvent) {
        service.onActivity(event.player)
    }

    /** /afk no cuenta: el propio comando cambia el estado. */
    @EventHandler(priority = EventPriority.MONITOR)
    fun onCommand(event: PlayerCommandPreprocessEvent) {
        val label = event.message.removePrefix("/").substringBefore(' ').substringAfter(':').lowercase()
        if (label != "afk") service.onActivity(event.player)
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        service.onQuit(event.player)
    }
}
