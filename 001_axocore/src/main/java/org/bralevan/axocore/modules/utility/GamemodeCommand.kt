/*
 * Sets the game mode of the sender or a named online player from a mode name, short letter or
 * number, and reports the change.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.Bukkit

class GamemodeCommand : BaseCommand(
    name = "gamemode",
    permission = "axocore.utility.gamemode",
    aliases = listOf("gm"),
    description = "Cambia tu modo de juego"
) {
    override fun execute(context: CommandContext) {
        val modeArg = context.getArgOrNull(0)?.lowercase()
        val targetName = context.getArgOrNull(1)
        
        val target = if (targetName != null) {
            Bukkit.getPlayer(targetName)
        } else {
            context.player
        }

        // A missing mode and an unknown player both get the usage line, as does console use with
        // no player name.
        if (modeArg == null || target == null) {
            context.send("<red>Uso: /gamemode <survival|creative|adventure|spectator> [jugador]</red>")
            return
        }

        // The argument was lowercased, so "/gm C Steve" reads as "c" and gives CREATIVE. Any
        // unmatched value, such as "x", gives null.
        val targetMode = when (modeArg) {
            "survival", "s", "0" -> org.bukkit.GameMode.SURVIVAL
            "creative", "c", "1" -> org.bukkit.GameMode.CREATIVE
            "adventure", "a", "2" -> org.bukkit.GameMode.ADVENTURE
            "spectator", "sp", "3" -> org.bukkit.GameMode.SPECTATOR
            else -> null
        }

        if (targetMode == null) {
            context.send("<red>Modo de juego inválido.</red>")
            return
        }

        target.gameMode = targetMode
        // The target sees the mode in lowercase, while the sender sees the enum name unchanged,
        // e.g. CREATIVE.
        context.sendTo(target, "<#86EFAC>Modo de juego cambiado a <yellow>${targetMode.name.lowercase()}</yellow>.</#86EFAC>")
        if (target != context.player) {
            context.send("<#86EFAC>Modo de juego de <yellow>${target.name}</yellow> cambiado a <yellow>${targetMode.name}</yellow>.</#86EFAC>")
        }
    }
}
