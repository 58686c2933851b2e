/*
 * Teleports the player onto the highest block in their column while keeping the direction they
 * face.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class TopCommand : BaseCommand(
    name = "top",
    permission = "axocore.utility.top",
    description = "Teletranspórtate a la superficie más alta sobre tu posición",
    defaultPermission = PermissionDefault.OP
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val highestBlock = player.world.getHighestBlockAt(player.location)
            // Adding 0.5 on x and z centres the player on the block, and adding 1.0 on y stands
            // them on top of it instead of inside it.
            val destination = highestBlock.location.add(0.5, 1.0, 0.5)
            
            // Maintain original rotation
            destination.yaw = player.location.yaw
            destination.pitch = player.location.pitch
            
            player.teleport(destination)
            context.send("<green>¡Teletransportado a la superficie más alta!</green>")
        }
    }
}
