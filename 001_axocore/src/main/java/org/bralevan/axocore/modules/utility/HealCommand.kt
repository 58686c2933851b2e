/*
 * Restores a player's health to its maximum and food to 20, and puts out any fire on them. The
 * target is a named online player, or the sender when no argument is given.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.Bukkit
import org.bukkit.attribute.Attribute

class HealCommand : BaseCommand(
    name        = "heal",
    permission  = "axocore.utility.heal",
    description = "Cura la salud y el hambre por completo"
) {
    override fun execute(context: CommandContext) {
        val targetArg = context.getArgOrNull(0)
        // With an argument, the name is looked up among online players; without one, the sender is
        // the target.
        val target = if (targetArg != null) {
            Bukkit.getPlayer(targetArg)
        } else {
            context.player
        }

        // Null when no online player matched the name, or when the console gave none.
        if (target == null) {
            context.send("<red>Jugador no encontrado.</red>")
            return
        }

        // Health comes from the MAX_HEALTH attribute and falls back to 20.0 when the player has no
        // such attribute.
        target.health = target.getAttribute(Attribute.MAX_HEALTH)?.value ?: 20.0
        target.foodLevel = 20
        target.fireTicks = 0
        
        context.sendTo(target, "<#86EFAC>Tu vida y alimentación han sido completamente restauradas.</#86EFAC>")
        // Healing someone else also sends a confirmation to the sender; healing yourself sends
        // only the first message.
        if (target != context.player) {
            context.send("<#86EFAC>Has restaurado la vida y alimentación de <yellow>${target.name}</yellow>.</#86EFAC>")
        }
    }
}
