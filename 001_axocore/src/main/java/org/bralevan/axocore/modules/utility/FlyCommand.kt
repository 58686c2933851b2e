/*
 * Toggles flight for the sender or a named online player. The change is applied to the live player
 * first, then the new state is stored in the user profile and reported to the target and the
 * sender.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bralevan.axocore.modules.user.UserService
import org.bukkit.Bukkit

class FlyCommand(
    private val userService: UserService
) : BaseCommand(
    name = "fly",
    permission = "axocore.utility.fly",
    description = "Alterna el modo de vuelo"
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
        // The new state comes from the live allowFlight flag, not from profile.flyMode, so a
        // profile that disagrees is simply overwritten.
        val nextState = !target.allowFlight

        target.allowFlight = nextState
        if (!nextState) {
            // Turning flight off also ends any flight in progress, so the player stops flying at
            // once instead of keeping it until landing.
            target.isFlying = false
        }
        
        profile.flyMode = nextState
        userService.saveProfile(profile, true)

        if (nextState) {
            context.sendTo(target, "<#86EFAC>Modo de vuelo activado.</#86EFAC>")
            if (target != context.player) {
                context.send("<#86EFAC>Modo de vuelo activado para <yellow>${target.name}</yellow>.</#86EFAC>")
            }
        } else {
            context.sendTo(target, "<#FBBF24>Modo de vuelo desactivado.</#FBBF24>")
            if (target != context.player) {
                context.send("<#FBBF24>Modo de vuelo desactivado para <yellow>${target.name}</yellow>.</#FBBF24>")
            }
        }
    }
}
