/*
 * Runs acceptTpa for the player who issues /tpaccept or /tpyes, who must be the target of the
 * pending request. PermissionDefault.TRUE lets every player use it unless the permission is
 * denied.
 */
package org.bralevan.axocore.modules.teleport

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

/**
 * Comando para aceptar solicitudes de TPA (/tpaccept)
 */
class TpAcceptCommand(private val service: TeleportService) : BaseCommand(
    name = "tpaccept",
    permission = "axocore.teleport.tpaccept",
    aliases = listOf("tpyes"),
    description = "Acepta una solicitud de teletransporte pendiente",
    permissionDefault = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            service.acceptTpa(player)
        }
    }
}
