/*
 * Puts the sender or a named online player into survival mode, answering to gms and gm0 under the
 * shared gamemode permission.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.Bukkit
import org.bukkit.GameMode

class GmsCommand : BaseCommand(
    name = "gms",
    permission = "axocore.utility.gamemode",
    aliases = listOf("gm0"),
    description = "Cambia tu modo de juego a supervivencia"
) {
    override fun execute(context: CommandContext) {
        val targetName = context.getArgOrNull(0)
        // With no argument the sender is the target; a name looks up an online player instead.
        val target = if (targetName != null) {
            Bukkit.getPlayer(targetName)
        } else {
            context.player
        }

        if (target == null) {
            context.send("<red>Jugador no encontrado.</red>")
            return
        }

        target.gameMode = GameMode.SURVIVAL
        // The target's message names the mode in lowercase and the sender's copy uses uppercase,
        // matching the gamemode command.
        context.sendTo(target, "<#86EFAC>Modo de juego cambiado a <yellow>survival</yellow>.</#86EFAC>")
        if (target != context.player) {
            context.send("<#86EFAC>Modo de juego de <yellow>${target.name}</yellow> cambiado a <yellow>SURVIVAL</yellow>.</#86EFAC>")
        }
    }
}
