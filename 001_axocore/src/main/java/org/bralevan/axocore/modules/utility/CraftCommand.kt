/*
 * Opens a virtual crafting table for the sending player, under a permission node that defaults to
 * OP and three aliases.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class CraftCommand : BaseCommand(
    name = "craft",
    permission = "axocore.utility.virtual.craftingtable",
    description = "Abre una mesa de crafteo virtual",
    aliases = listOf("workbench", "wb", "craftingtable"),
    defaultPermission = PermissionDefault.OP
) {
    override fun execute(context: CommandContext) {
        // Passing null and true opens the workbench away from any crafting table block, which the
        // force flag allows.
        context.requirePlayer { player ->
            player.openWorkbench(null, true)
        }
    }
}
