/*
 * Sets the food level of the sender or of a named online player to 20 and tells both sides.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.Bukkit

class FeedCommand : BaseCommand(
    name = "feed",
    permission = "axocore.utility.feed",
    description = "Satisface el hambre por completo"
) {
    override fun execute(context: CommandContext) {
        val targetName = context.getArgOrNull(0)
        val target = if (targetName != null) {
            Bukkit.getPlayer(targetName)
        } else {
            context.player
        }

        // The target is null when the named player is not online, or when no name is given and the
        // context has no player.
        if (target == null) {
            context.send("<red>Jugador no encontrado.</red>")
            return
        }

        target.foodLevel = 20
        context.sendTo(target, "<#86EFAC>Tu nivel de saturación y comida ha sido saciado.</#86EFAC>")
        // Only a different target triggers the extra confirmation, so feeding yourself sends one
        // message.
        if (target != context.player) {
            context.send("<#86EFAC>Has saciado el hambre de <yellow>${target.name}</yellow>.</#86EFAC>")
        }
    }
}
