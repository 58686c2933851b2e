/*
 * Provides /afk, open to everyone by default, which flips the sender's own AFK state through
 * AfkService.toggle. Console senders get the player-only message instead.
 */
package org.bralevan.axocore.modules.afk

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class AfkCommand(
    private val service: AfkService,
) : BaseCommand(
    name = "afk",
    permission = "axocore.utility.afk",
    description = "Marca o quita tu estado AFK",
    usage = "/afk",
    permissionDefault = PermissionDefault.TRUE,
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player -> service.toggle(player) }
    }
}
