/*
 * Opens a virtual cartography table for the sending player, under its own permission node, with OP
 * as that node's default and one extra alias.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class CartographyCommand : BaseCommand(
    name = "cartography",
    permission = "axocore.utility.virtual.cartography",
    description = "Abre una mesa de cartografía virtual",
    aliases = listOf("cartographytable"),
    defaultPermission = PermissionDefault.OP
) {
    override fun execute(context: CommandContext) {
        // The null location and force flag true let the table open anywhere, with no cartography
        // table block beside the player.
        context.requirePlayer { player ->
            player.openCartographyTable(null, true)
        }
    }
}
