package org.bralevan.axocore.modules.teleport

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.entity.Player
import org.bukkit.permissions.PermissionDefault

/**
 * Comando de warps (/warp <warp>). Sin nombre muestra los warps que el jugador puede usar; un
 * warp con permiso propio solo lo usa quien lo tiene.
 */
class WarpCommand(private val service: TeleportService) : BaseCommand(
    name = "warp",
    permission = "axocore.teleport.warp",
    description = "Teletranspórtate a un warp o mira la lista de warps",
    usage = "/warp <warp>",
    aliases = listOf("warps"),
    permissionDefault = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val name = context.getArgOrNull(0)
            if (name == null) {
                // getWarpNames da las claves en minúsculas; la lista muestra el nombre original
                val names = service.getWarpNames().mapNotNull { service.getWarp(it) }
                    .filter { canUse(player, it) }.map { it.name }.sorted()
                if (names.isEmpty()) {
                    context.sendLang("warp.list-empty")
                } else {
                    context.sendLang("warp.list", Placeholder.unparsed("warps", names.joinToString(", ")))
                }
                return@requirePlayer
            }
            val warp = service.getWarp(name)
            if (warp == null) {
                context.sendLang("warp.not-found", Placeholder.unparsed("warp", name))
                return@requirePlayer
            }
            if (!canUse(player, warp)) {
                context.sendLang("warp.no-permission", Placeholder.unparsed("warp", warp.name))
                return@requirePlayer
            }
            // El warp guarda el mundo por nombre; si no está cargado no hay destino
            val world = Bukkit.getWorld(warp.world)
            if (world == null) {
                context.sendLang("warp.world-not-loaded", Placeholder.unparsed("world", warp.world))
                return@requirePlayer
            }
            service.teleport(player, Location(world, warp.x, warp.y, warp.z, warp.yaw, warp.pitch), 3L)
        }
    }

    private fun canUse(player: Player, warp: Warp): Boolean =
        warp.permission.isNullOrBlank() || player.hasPermission(warp.permission)
}
