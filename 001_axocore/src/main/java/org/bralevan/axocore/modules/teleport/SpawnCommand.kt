package org.bralevan.axocore.modules.teleport

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

/**
 * Comando para ir al spawn del servidor (/spawn). Sin spawn guardado, lleva al spawn del mundo,
 * como hace el selector de reaparición.
 */
class SpawnCommand(private val service: TeleportService) : BaseCommand(
    name = "spawn",
    permission = "axocore.teleport.spawn",
    description = "Teletranspórtate al spawn del servidor",
    permissionDefault = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            service.teleport(player, service.getSpawn() ?: player.world.spawnLocation, 3L)
        }
    }
}
