/*
 * Moves every other online player to the issuing player's spot through TeleportService.teleport
 * with no warmup, so each one's /back point is recorded, then reports how many were moved.
 */
package org.bralevan.axocore.modules.teleport

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bralevan.axocore.core.text.sendMsg
import org.bukkit.Bukkit

/**
 * Comando para teletransportar a todos los jugadores a la ubicación del emisor (/tpall).
 */
class TpAllCommand(private val service: TeleportService) : BaseCommand(
    name = "tpall",
    permission = "axocore.admin.tpall",
    description = "Teletransporta a todos los jugadores hacia tu posición",
    usage = "/tpall"
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            var count = 0
            Bukkit.getOnlinePlayers().forEach { target ->
                if (target.uniqueId != player.uniqueId) {
                    // A delay of 0 takes the immediate path. The sender's location is read again
                    // for each target.
                    service.teleport(target, player.location, 0L)
                    target.sendMsg("<prefix><yellow>Has sido teletransportado hacia el staff <gold>${player.name}</gold>.</yellow>")
                    count++
                }
            }
            // count skips the sender, so it is 0 when no one else is online.
            context.send("<green>Se han teletransportado <yellow>$count</yellow> jugadores hacia tu ubicación.</green>")
        }
    }
}
