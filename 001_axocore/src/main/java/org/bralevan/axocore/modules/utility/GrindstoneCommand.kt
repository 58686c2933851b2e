/*
 * Opens a grindstone view for the player running the command, with no block location behind it; by
 * default only operators hold the permission.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class GrindstoneCommand : BaseCommand(
    name = "grindstone",
    permission = "axocore.utility.grindstone",
    description = "Abre una afiladora virtual",
    defaultPermission = PermissionDefault.OP
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            player.openGrindstone(null, true)
        }
    }
}
