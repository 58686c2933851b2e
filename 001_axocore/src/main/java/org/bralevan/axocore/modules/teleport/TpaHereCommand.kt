/*
 * Handles /tpahere, open to all players by default, which asks a named online player to come to
 * the sender. Once the name resolves to an online player, the request goes to
 * TeleportService.sendTpaRequest.
 */
package org.bralevan.axocore.modules.teleport

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.Bukkit
import org.bukkit.permissions.PermissionDefault

class TpaHereCommand(private val service: TeleportService) : BaseCommand(
    name = "tpahere",
    permission = "axocore.teleport.tpahere",
    description = "Solicita a otro jugador que se teletransporte hacia ti",
    permissionDefault = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { sender ->
            val targetName = context.getArgOrNull(0) ?: run {
                context.send("<red>Uso: /tpahere <jugador></red>")
                return@requirePlayer
            }
            val target = Bukkit.getPlayer(targetName)
            if (target == null || !target.isOnline) {
                context.send("<red>El jugador no está en línea.</red>")
                return@requirePlayer
            }
            // The isHere flag is the only difference from the /tpa call to the service.
            service.sendTpaRequest(sender, target, isHere = true)
        }
    }
}
