/*
 * Puts the sender or a named online player into spectator mode, answering to gmsp and gm3 under
 * the shared gamemode permission.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.Bukkit
import org.bukkit.GameMode

class GmspCommand : BaseCommand(
    name = "gmsp",
    permission = "axocore.utility.gamemode",
    aliases = listOf("gm3"),
    description = "Cambia tu modo de juego a espectador"
) {
    override fun execute(context: CommandContext) {
        val targetName = context.getArgOrNull(0)
        val target = if (targetName != null) {
            Bukkit.getPlayer(targetName)
        } else {
            context.player
        }

        // Nothing changes when no target resolves; only the not-found message is sent back.
        if (target == null) {
            context.send("<red>Jugador no encontrado.</red>")
            return
        }

        target.gameMode = GameMode.SPECTATOR
        context.sendTo(target, "<#86EFAC>Modo de juego cambiado a <yellow>spectator</yellow>.</#86EFAC>")
        // Self-use is detected by comparing the target with the context's player, so the sender is
        // told separately only when the target is someone else.
        if (target != context.player) {
            context.send("<#86EFAC>Modo de juego de <yellow>${target.name}</yellow> cambiado a <yellow>SPECTATOR</yellow>.</#86EFAC>")
        }
    }
}
