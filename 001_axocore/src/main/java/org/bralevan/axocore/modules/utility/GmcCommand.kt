/*
 * Puts the sender or a named online player into creative mode. It answers to gmc, gmce and gm1 and
 * needs the same permission as the gamemode command.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.Bukkit
import org.bukkit.GameMode

class GmcCommand : BaseCommand(
    name = "gmc",
    permission = "axocore.utility.gamemode",
    aliases = listOf("gmce", "gm1"),
    description = "Cambia tu modo de juego a creativo"
) {
    override fun execute(context: CommandContext) {
        val targetName = context.getArgOrNull(0)
        val target = if (targetName != null) {
            Bukkit.getPlayer(targetName)
        } else {
            context.player
        }

        // Null covers a name with no online player, and a sender that gives no name and has no
        // player of its own.
        if (target == null) {
            context.send("<red>Jugador no encontrado.</red>")
            return
        }

        // The mode is set before any message is sent, so both messages describe a change that has
        // already happened.
        target.gameMode = GameMode.CREATIVE
        context.sendTo(target, "<#86EFAC>Modo de juego cambiado a <yellow>creative</yellow>.</#86EFAC>")
        if (target != context.player) {
            context.send("<#86EFAC>Modo de juego de <yellow>${target.name}</yellow> cambiado a <yellow>CREATIVE</yellow>.</#86EFAC>")
        }
    }
}
