/*
 * Sets the time of the caller's current world from a keyword or a raw tick count, then echoes the
 * tick value applied.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext

class TimeCommand : BaseCommand(
    name = "time",
    permission = "axocore.utility.time",
    description = "Cambia la hora del mundo actual"
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val timeStr = context.getArgOrNull(0)?.lowercase()
            if (timeStr == null) {
                context.send("<red>Uso: /time <day|night|noon|midnight|ticks></red>")
                return@requirePlayer
            }

            // Keywords map to fixed ticks, such as "noon" to 6000. Anything else must parse as a
            // Long, so "/time 23000" sets 23000 while "/time dusk" reports an invalid time.
            val ticks: Long = when (timeStr) {
                "day" -> 1000
                "noon" -> 6000
                "night" -> 13000
                "midnight" -> 18000
                else -> timeStr.toLongOrNull() ?: run {
                    context.send("<red>Hora inválida.</red>")
                    return@requirePlayer
                }
            }

            player.world.time = ticks
            context.send("<green>Hora del mundo ajustada a <gold>$ticks</gold> ticks.</green>")
        }
    }
}
