/*
 * Implements /weather for players by mapping an English or Spanish keyword to the storm and
 * thunder flags of the sender's own world, then confirming the change in chat.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext

class WeatherCommand : BaseCommand(
    name = "weather",
    permission = "axocore.utility.weather",
    description = "Cambia el clima del mundo",
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val typeStr = context.getArgOrNull(0)?.lowercase()
            val world = player.world

            when (typeStr) {
                "sun", "clear", "despejado" -> {
                    // Both flags are cleared so that an earlier thunderstorm does not linger after
                    // switching to clear weather.
                    world.setStorm(false)
                    world.setThundering(false)
                    context.send("<green>Clima cambiado a <gold>despejado</gold>.</green>")
                }
                "rain", "lluvia" -> {
                    world.setStorm(true)
                    world.setThundering(false)
                    context.send("<green>Clima cambiado a <gold>lluvia</gold>.</green>")
                }
                "thunder", "tormenta" -> {
                    world.setStorm(true)
                    world.setThundering(true)
                    context.send("<green>Clima cambiado a <gold>tormenta eléctrica</gold>.</green>")
                }
                else -> {
                    context.send("<red>Uso: /weather <clear|rain|thunder></red>")
                }
            }
        }
    }
}
