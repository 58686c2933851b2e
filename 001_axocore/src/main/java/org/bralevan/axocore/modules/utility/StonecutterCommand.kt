/*
 * Opens a virtual stonecutter for the player, restricted to operators by default.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class StonecutterCommand : BaseCommand(
    name = "stonecutter",
    permission = "axocore.utility.stonecutter",
    description = "Abre un cortapiedras virtual",
    defaultPermission = PermissionDefault.OP
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            player.openStonecutter(null, true)
        }
    }
}
