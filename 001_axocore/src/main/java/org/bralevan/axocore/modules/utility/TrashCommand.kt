/*
 * Opens a disposal menu for the player. Its title warns that items will be deleted, and clicks are
 * left uncancelled so items can be placed in.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bralevan.axocore.core.menu.gui
import org.bukkit.permissions.PermissionDefault

class TrashCommand : BaseCommand(
    name = "trash",
    permission = "axocore.utility.trash",
    aliases = listOf("basura", "disposal"),
    description = "Abre un inventario para desechar ítems",
    defaultPermission = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val menu = gui("<red>Basurero (Los ítems se eliminarán)", 4) {
                // Let players move items in and out freely
                cancelClicks = false
            }
            // The menu is built anew on each run, so each use gets a separate one.
            menu.open(player)
        }
    }
}
