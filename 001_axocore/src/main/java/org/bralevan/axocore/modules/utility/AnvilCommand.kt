/*
 * Opens a virtual anvil for the player who runs the command; the constructor arguments give the
 * command its name, permission node, description and an OP default for that node.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class AnvilCommand : BaseCommand(
    name = "anvil",
    permission = "axocore.utility.virtual.anvil",
    description = "Abre un yunque virtual",
    defaultPermission = PermissionDefault.OP
) {
    override fun execute(context: CommandContext) {
        // The player passed to this block gets the anvil; the force flag set to true opens it with
        // no anvil block present.
        context.requirePlayer { player ->
            player.openAnvil(null, true)
        }
    }
}
