/*
 * Handles /setwarp for players only, taking the warp name from the first argument. It stores a
 * Warp built from the player's current position and facing.
 */
package org.bralevan.axocore.modules.teleport

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext

/**
 * Comando para crear (o mover) un warp en la posición del jugador (/setwarp <warp>).
 */
class SetWarpCommand(private val service: TeleportService) : BaseCommand(
    name = "setwarp",
    permission = "axocore.teleport.setwarp",
    description = "Crea un warp en tu posición",
    usage = "/setwarp <warp>",
    aliases = listOf("createwarp")
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val name = context.getArgOrNull(0) ?: run {
                context.sendLang("warp.usage", Placeholder.unparsed("usage", usage))
                // This leaves only the requirePlayer lambda, and execute has nothing after it.
                return@requirePlayer
            }
            val loc = player.location
            // The world is kept by name, and WarpCommand resolves it again with Bukkit.getWorld.
            // Yaw and pitch keep the direction the player faced.
            service.setWarp(Warp(name, loc.world.name, loc.x, loc.y, loc.z, loc.yaw, loc.pitch))
            context.sendLang("warp.set", Placeholder.unparsed("warp", name))
        }
    }
}
