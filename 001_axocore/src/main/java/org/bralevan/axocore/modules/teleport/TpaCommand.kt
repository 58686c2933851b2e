/*
 * Handles /tpa, open to all players by default, where the sender asks a named online player for
 * leave to teleport to them. Argument and player checks happen here. The request itself goes to
 * TeleportService.sendTpaRequest with isHere = false.
 */
package org.bralevan.axocore.modules.teleport

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.Bukkit
import org.bukkit.permissions.PermissionDefault

class TpaCommand(private val service: TeleportService) : BaseCommand(
    name = "tpa",
    permission = "axocore.teleport.tpa",
    description = "Solicita teletransportarte hacia otro jugador",
    permissionDefault = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { sender ->
            val targetName = context.getArgOrNull(0) ?: run {
                context.send("<red>Uso: /tpa <jugador></red>")
                return@requirePlayer
            }
            val target = Bukkit.getPlayer(targetName)
            if (target == null || !target.isOnline) {
                context.send("<red>El jugador '<gold>$targetName</gold>' no está en línea.</red>")
                return@requirePlayer
            }
            // The check compares UUIDs rather than names, so a request to oneself is refused
            // before the service is reached.
            if (target.uniqueId == sender.uniqueId) {
                context.send("<red>No puedes enviarte una solicitud a ti mismo.</red>")
                return@requirePlayer
            }
            service.sendTpaRequest(sender, target, isHere = false)
        }
    }
}
