/*
 * Opens a virtual smithing table for the player, and the default permission limits it to
 * operators.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class SmithingCommand : BaseCommand(
    name = "smithing",
    permission = "axocore.utility.smithing",
    aliases = listOf("smithingtable"),
    description = "Abre una mesa de herrería virtual",
    defaultPermission = PermissionDefault.OP
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            player.openSmithingTable(null, true)
        }
    }
}
