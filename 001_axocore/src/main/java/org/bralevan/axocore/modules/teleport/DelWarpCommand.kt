/*
 * Handles /delwarp by replying with the usage text when no name is given. Otherwise it asks the
 * service to delete the named warp and reports deleted or not found.
 */
package org.bralevan.axocore.modules.teleport

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext

/**
 * Comando para borrar un warp (/delwarp <warp>).
 */
class DelWarpCommand(private val service: TeleportService) : BaseCommand(
    name = "delwarp",
    permission = "axocore.teleport.delwarp",
    description = "Borra un warp",
    usage = "/delwarp <warp>",
    aliases = listOf("deletewarp", "removewarp")
) {
    override fun execute(context: CommandContext) {
        val name = context.getArgOrNull(0) ?: run {
            context.sendLang("warp.usage", Placeholder.unparsed("usage", usage))
            return
        }
        // The Boolean from deleteWarp is the only signal of whether a warp by that name existed.
        if (service.deleteWarp(name)) {
            context.sendLang("warp.deleted", Placeholder.unparsed("warp", name))
        } else {
            context.sendLang("warp.not-found", Placeholder.unparsed("warp", name))
        }
    }
}
