/*
 * Toggles a god-mode flag on the user profile of the sender or a named online player, saves the
 * profile and reports the new state.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bralevan.axocore.modules.user.UserService
import org.bukkit.Bukkit

class GodCommand(
    private val userService: UserService
) : BaseCommand(
    name = "god",
    permission = "axocore.utility.god",
    description = "Alterna el modo invulnerable (god)"
) {
    override fun execute(context: CommandContext) {
        val targetName = context.getArgOrNull(0)
        val target = if (targetName != null) {
            Bukkit.getPlayer(targetName)
        } else {
            context.player
        }

        if (target == null) {
            context.send("<red>Jugador no encontrado o no eres un jugador.</red>")
            return
        }

        val profile = userService.getProfile(target)
        // The state comes only from profile.godMode. This command flips and saves that flag and
        // reads or changes nothing on the live player.
        val nextState = !profile.godMode

        profile.godMode = nextState
        userService.saveProfile(profile, true)

        // Enabled and disabled use different colours, and each sends the sender a copy only when
        // the target is someone else.
        if (nextState) {
            context.sendTo(target, "<#86EFAC>Modo Dios (inmortal) activado.</#86EFAC>")
            if (target != context.player) {
                context.send("<#86EFAC>Modo Dios activado para <yellow>${target.name}</yellow>.</#86EFAC>")
            }
        } else {
            context.sendTo(target, "<#FBBF24>Modo Dios desactivado.</#FBBF24>")
            if (target != context.player) {
                context.send("<#FBBF24>Modo Dios desactivado para <yellow>${target.name}</yellow>.</#FBBF24>")
            }
        }
    }
}
