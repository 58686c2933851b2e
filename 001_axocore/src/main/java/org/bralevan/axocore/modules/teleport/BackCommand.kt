package org.bralevan.axocore.modules.teleport

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

/**
 * Comando para volver al último punto guardado (/back): donde murió el jugador o de donde partió
 * su último teletransporte.
 */
class BackCommand(private val service: TeleportService) : BaseCommand(
    name = "back",
    permission = "axocore.teleport.back",
    description = "Vuelve a tu ubicación anterior",
    permissionDefault = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val loc = service.getBackLocation(player) ?: run {
                context.sendLang("back.none")
                return@requirePlayer
            }
            service.teleport(player, loc, 3L)
        }
    }
}
