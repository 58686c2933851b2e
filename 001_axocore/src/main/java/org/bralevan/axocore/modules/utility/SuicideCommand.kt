/*
 * Kills the calling player by setting health to 0.0, which lets the server's normal death handling
 * run; every player has the permission by default.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class SuicideCommand : BaseCommand(
    name = "suicide",
    permission = "axocore.utility.suicide",
    description = "Quítate la vida voluntariamente",
    defaultPermission = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            player.health = 0.0
        }
    }
}
