/*
 * Handles an admin command that removes a kit by name through KitService and offers kit ids as
 * completions for the first argument.
 */
package org.bralevan.axocore.modules.kit

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext

/**
 * /deletekit <nombre>
 */
class DeleteKitCommand(
    private val service: KitService,
) : BaseCommand(
    name        = "deletekit",
    permission  = "axocore.admin.kit",
    description = "Elimina un kit existente",
    aliases     = listOf("delkit"),
) {

    override fun execute(context: CommandContext) {
        val name = context.getArgOrNull(0) ?: run {
            context.send("<red>Uso: /deletekit <nombre></red>")
            return
        }

        // A false result is reported as no kit with that name.
        val ok = service.deleteKit(name)
        if (ok) {
            context.send("<green>¡Kit '<gold>$name</gold>' eliminado correctamente!</green>")
        } else {
            context.send("<red>No se encontró ningún kit con ese nombre.</red>")
        }
    }

    override fun tabComplete(context: CommandContext): List<String> =
        if (context.args.size == 1)
            /**
             * The typed text is lowercased before prefix matching, so typing St suggests ids
             * starting with st. From the second argument on, nothing is offered.
             */
            service.getKitIds().filter { it.startsWith(context.args[0].lowercase()) }
        else emptyList()
}
