package org.bralevan.axocore.modules.teleport

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext

/**
 * Comando para fijar el spawn del servidor en la posición del jugador (/setspawn).
 */
class SetSpawnCommand(private val service: TeleportService) : BaseCommand(
    name = "setspawn",
    permission = "axocore.teleport.setspawn",
    description = "Establece el spawn del servidor en tu posición"
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            service.setSpawn(player.location)
            context.sendLang("spawn.set")
        }
    }
}
