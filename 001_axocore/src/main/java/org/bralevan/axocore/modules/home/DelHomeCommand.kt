/*
 * Handles /delhome for players. It reads the first argument as a home name, asks the shared
 * HomeService to delete that player's entry, and reports success or "not found" based on the
 * boolean the service returns.
 */
package org.bralevan.axocore.modules.home

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class DelHomeCommand(
    private val service: HomeService
) : BaseCommand(
    name = "delhome",
    permission = "axocore.home.del",
    description = "Elimina un hogar existente",
    permissionDefault = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val name = context.getArgOrNull(0)
            // Without a name nothing is deleted: the usage line is sent and the lambda returns
            // early.
            if (name == null) {
                context.send("<red>Uso: /delhome <nombre></red>")
                return@requirePlayer
            }

            if (service.deleteHome(player.uniqueId, name)) {
                context.send("<green>Hogar '<gold>$name</gold>' eliminado correctamente.</green>")
            } else {
                context.send("<red>No se encontró ningún hogar con el nombre '<gold>$name</gold>'.</red>")
            }
        }
    }
}
