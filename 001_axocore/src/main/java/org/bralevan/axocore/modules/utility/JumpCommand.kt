/*
 * Teleports the player onto the block they are looking at and keeps their view direction.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

/**
 * /jump — Teletransportación a bloque.
 */
class JumpCommand : BaseCommand(
    name        = "jump",
    permission  = "axocore.utility.jump",
    description = "Teletranspórtate al bloque al que estás mirando",
    aliases     = listOf("j"),
    permissionDefault = PermissionDefault.OP
) {
    override fun execute(context: CommandContext) = context.requirePlayer { player ->
        val block = player.getTargetBlockExact(120)
        if (block == null) {
            context.send("<red>No hay ningún bloque dentro de tu rango visual.</red>")
            return@requirePlayer
        }

        // Adding half a block sideways and one block up puts the player on the centre of the top
        // face, so block (10, 64, -3) gives (10.5, 65.0, -2.5).
        val targetLoc = block.location.add(0.5, 1.0, 0.5)
        targetLoc.yaw = player.location.yaw
        targetLoc.pitch = player.location.pitch

        player.teleport(targetLoc)
        context.send("<green>¡Teletransportado al bloque objetivo!</green>")
    }
}
