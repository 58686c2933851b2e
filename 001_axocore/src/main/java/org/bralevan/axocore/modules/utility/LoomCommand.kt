/*
 * Opens a loom screen for the sending player; the true flag forces it to open even where no loom
 * block stands.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class LoomCommand : BaseCommand(
    name        = "loom",
    permission  = "axocore.utility.loom",
    description = "Abre un telar virtual",
    permissionDefault = PermissionDefault.OP
) {
    override fun execute(context: CommandContext) = context.requirePlayer { player ->
        player.openLoom(null, true)
    }
}
