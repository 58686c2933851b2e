/*
 * Sets or clears the caller's nickname, keeping the stored profile and the live display name in
 * step, and saves the profile asynchronously in both cases.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bralevan.axocore.core.text.asComponent
import org.bralevan.axocore.modules.user.UserService

class NickCommand(private val userService: UserService) : BaseCommand(
    name = "nick",
    permission = "axocore.utility.nick",
    description = "Establece tu apodo personalizado"
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val nick = context.getArgOrNull(0)
            val profile = userService.getProfile(player)

            // No argument, or "off" or "reset" in any letter case, clears the nickname; any other
            // first argument becomes the nickname exactly as typed.
            if (nick == null || nick.equals("off", true) || nick.equals("reset", true)) {
                profile.nickname = null
                player.displayName(player.name.asComponent())
                context.send("<green>¡Tu apodo ha sido restablecido a tu nombre original!</green>")
            } else {
                profile.nickname = nick
                player.displayName(nick.asComponent())
                context.send("<green>¡Tu nuevo apodo es: <gold>$nick</gold>!</green>")
            }

            // Runs after either branch, so both setting and clearing the nickname are persisted.
            userService.saveProfile(profile, async = true)
        }
    }
}
