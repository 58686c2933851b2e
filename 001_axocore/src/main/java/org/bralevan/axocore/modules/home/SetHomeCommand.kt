/*
 * Handles /sethome: it asks HomeService.setHome to save a home for the player under the first
 * argument, or under "home" when no argument is given, and reports the result.
 */
package org.bralevan.axocore.modules.home

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class SetHomeCommand(
    private val service: HomeService
) : BaseCommand(
    name = "sethome",
    permission = "axocore.home.set",
    description = "Establece un nuevo hogar en tu posición",
    permissionDefault = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val name = context.getArgOrNull(0) ?: "home"

            // Any false result is reported as the home limit being reached, so the message quotes
            // getMaxHomes for this player.
            if (service.setHome(player, name)) {
                context.send("<green>¡Hogar '<gold>$name</gold>' guardado correctamente!</green>")
            } else {
                val max = service.getMaxHomes(player)
                context.send("<red>Has alcanzado tu límite máximo de hogares (<gold>$max</gold>).</red>")
            }
        }
    }
}
