/*
 * Puts the sender or a named online player into adventure mode. It is a fixed-mode shortcut that
 * shares the axocore.utility.gamemode permission with the gamemode command.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.Bukkit
import org.bukkit.GameMode

class GmaCommand : BaseCommand(
    name = "gma",
    permission = "axocore.utility.gamemode",
    aliases = listOf("gm2"),
    description = "Cambia tu modo de juego a aventura"
) {
    override fun execute(context: CommandContext) {
        // Unlike the gamemode command, the first argument here is the player name, because the
        // mode is fixed.
        val targetName = context.getArgOrNull(0)
        val target = if (targetName != null) {
            Bukkit.getPlayer(targetName)
        } else {
            context.player
        }

        if (target == null) {
            context.send("<red>Jugador no encontrado.</red>")
            return
        }

        target.gameMode = GameMode.ADVENTURE
        context.sendTo(target, "<#86EFAC>Modo de juego cambiado a <yellow>adventure</yellow>.</#86EFAC>")
        // The sender gets a second message only when acting on someone else.
        if (target != context.player) {
            context.send("<#86EFAC>Modo de juego de <yellow>${target.name}</yellow> cambiado a <yellow>ADVENTURE</yellow>.</#86EFAC>")
        }
    }
}
