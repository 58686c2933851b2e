/*
 * Sets the fly speed when the player is flying and the walk speed otherwise, from a level of 1-10.
 * It also stores a scaled copy in the user profile before saving it asynchronously.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bralevan.axocore.modules.user.UserService

class SpeedCommand(private val userService: UserService) : BaseCommand(
    name = "speed",
    permission = "axocore.utility.speed",
    description = "Modifica la velocidad de vuelo o caminata (1 a 10)"
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val speed = context.getIntOrNull(0)
            if (speed == null || speed !in 1..10) {
                context.send("<red>Uso: /speed <1-10></red>")
                return@requirePlayer
            }

            val profile = userService.getProfile(player)
            // A level maps to half of level/10: level 10 gives 0.5 and level 1 gives 0.05, so
            // within 1-10 the coerce to 0-1 never trims the value.
            val value = speed.toFloat() / 10f

            if (player.isFlying) {
                player.flySpeed = (value * 0.5f).coerceIn(0f, 1f)
                // The stored value is divided by 0.1 for flying and by 0.2 for walking, so level
                // 10 stores 5.0 for flight or 2.5 for walking.
                profile.flySpeed = player.flySpeed / 0.1f
                context.send("<#86EFAC>Velocidad de <yellow>vuelo</yellow> fijada en <white>$speed</white>.</#86EFAC>")
            } else {
                player.walkSpeed = (value * 0.5f).coerceIn(0f, 1f)
                profile.walkSpeed = player.walkSpeed / 0.2f
                context.send("<#86EFAC>Velocidad de <yellow>caminata</yellow> fijada en <white>$speed</white>.</#86EFAC>")
            }

            userService.saveProfile(profile, async = true)
        }
    }
}
