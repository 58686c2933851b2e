/*
 * Lets a player reject a pending teleport request through /tpdeny or /tpno, with the permission
 * granted by default. Which request is dropped, and who is told, is left to
 * TeleportService.denyTpa.
 */
package org.bralevan.axocore.modules.teleport

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class TpDenyCommand(private val service: TeleportService) : BaseCommand(
    name = "tpdeny",
    permission = "axocore.teleport.tpdeny",
    aliases = listOf("tpno"),
    description = "Rechaza una solicitud de teletransporte pendiente",
    permissionDefault = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            service.denyTpa(player)
        }
    }
}
