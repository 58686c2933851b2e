/*
 * Exposes the rtp command and its wild and randomtp aliases, open to everyone by default. It
 * passes the sending player to RtpService.rtp, which uses its default search radii.
 */
package org.bralevan.axocore.modules.rtp

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class RtpCommand(
    private val rtpService: RtpService
) : BaseCommand(
    name = "rtp",
    permission = "axocore.teleport.rtp",
    aliases = listOf("wild", "randomtp"),
    usage = "Teletranspórtate a una ubicación aleatoria y segura del mundo",
    permissionDefault = PermissionDefault.TRUE, // Los jugadores de a pie pueden usar RTP
) {
    override fun execute(context: CommandContext) {
        // The service needs a player, because the search runs in the player's own world.
        context.requirePlayer { player ->
            rtpService.rtp(player)
        }
    }
}
