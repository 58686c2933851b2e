/*
 * Handles /home and its alias /homes. With no argument it opens the player's homes menu; otherwise
 * it treats the argument as a home name and teleports the player there through TeleportService.
 * Players with the admin permission get an extra step first: a cached player name with at least
 * one home opens that player's menu instead. Tab completion suggests the sender's own home names.
 */
package org.bralevan.axocore.modules.home

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class HomeCommand(
    private val service: HomeService,
    private val teleportService: org.bralevan.axocore.modules.teleport.TeleportService
) : BaseCommand(
    name = "home",
    permission = "axocore.home.use",
    aliases = listOf("homes"),
    description = "Teletranspórtate a uno de tus hogares o abre el menú de homes",
    permissionDefault = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val name = context.getArgOrNull(0)
            if (name == null) {
                service.openHomesGui(player)
                return@requirePlayer
            }

            // Admins may open the homes menu of another player who has homes
            if (player.hasPermission("axocore.home.admin")) {
                // Only names the server already knows: an unknown name would be looked up remotely
                // on this thread.
                val targetPlayer = org.bukkit.Bukkit.getOfflinePlayerIfCached(name)
                // The target menu opens only when that player is known and has homes; otherwise
                // control falls through to the sender's own home lookup, so an admin whose home
                // shares its name with such a player gets that player's menu instead.
                if (targetPlayer != null && (targetPlayer.hasPlayedBefore() || targetPlayer.isOnline)) {
                    val homes = service.getHomes(targetPlayer.uniqueId)
                    if (homes.isNotEmpty()) {
                        service.openTargetHomesGui(player, targetPlayer)
                        return@requirePlayer
                    }
                }
            }

            val home = service.getHome(player.uniqueId, name)
            if (home == null) {
                context.send("<red>No tienes ningún hogar llamado '<gold>$name</gold>'.</red>")
                return@requirePlayer
            }

            // A home stores only its world name, so if that world is not loaded it cannot be
            // resolved and no teleport happens.
            val world = org.bukkit.Bukkit.getWorld(home.world)
            if (world == null) {
                context.send("<red>El mundo de este hogar no está cargado.</red>")
                return@requirePlayer
            }

            val location = org.bukkit.Location(world, home.x, home.y, home.z, home.yaw, home.pitch)
            teleportService.teleport(player, location, 3L)
        }
    }

    override fun tabComplete(context: CommandContext): List<String> {
        // A sender that is not a player gets no suggestions.
        val player = context.player ?: return emptyList()
        if (context.args.size == 1) {
            val query = context.args[0].lowercase()
            // Only the first argument is completed, by prefix-filtering the keys of the sender's
            // own homes map.
            return service.getHomes(player.uniqueId).keys.filter { it.startsWith(query) }
        }
        return emptyList()
    }
}
