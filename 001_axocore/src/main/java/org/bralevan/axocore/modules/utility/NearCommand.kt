/*
 * Lists the other players in the caller's world within a radius, nearest first, each with a
 * whole-metre distance. The radius argument falls back to 100 and is clamped to 10-300 before
 * filtering, and an empty result sends a message instead of a list.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class NearCommand : BaseCommand(
    name = "near",
    permission = "axocore.utility.near",
    description = "Muestra una lista de jugadores cercanos y su distancia",
    usage = "/near [radio]",
    defaultPermission = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val radius = context.getArgOrNull(0)?.toIntOrNull() ?: 100
            // Clamping bounds the scan: "/near 5" becomes 10, "/near 999" becomes 300, and a
            // non-numeric argument gives the default 100.
            val limit = radius.coerceIn(10, 300)
            
            // Only players of the same world are compared, since Bukkit's Location.distance
            // rejects locations in different worlds.
            val nearby = player.world.players
                .filter { it.uniqueId != player.uniqueId }
                .filter { it.location.distance(player.location) <= limit }
                .sortedBy { it.location.distance(player.location) }
            
            if (nearby.isEmpty()) {
                context.send("<gray>No hay ningún jugador cerca en un radio de <yellow>${limit}m</yellow>.</gray>")
                return@requirePlayer
            }
            
            val listStr = nearby.joinToString("<gray>, </gray>") { target ->
                val dist = target.location.distance(player.location).toInt()
                "<white>${target.name}</white> <gold>(${dist}m)</gold>"
            }
            
            context.send("<yellow>Jugadores cercanos (<gold>${limit}m</gold>):</yellow> $listStr")
        }
    }
}
