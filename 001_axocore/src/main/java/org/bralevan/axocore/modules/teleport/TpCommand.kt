/*
 * Handles the admin /tp command and picks a form by argument count. One name moves the sender to
 * that player, and two names move the first player to the second. Three numbers move the sender to
 * coordinates, and a name plus three numbers moves that player to coordinates. Each form resolves
 * players through Bukkit and validates its input before any movement. It then hands the move to
 * TeleportService.teleport with 0L as the last argument and sends a color-tagged reply.
 */
package org.bralevan.axocore.modules.teleport

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.Bukkit

class TpCommand(private val service: TeleportService) : BaseCommand(
    name = "tp",
    permission = "axocore.admin.tp",
    description = "Teletranspórtate a un jugador o coordenadas directamente",
    usage = "/tp <jugador> [destino] | /tp <x> <y> <z>"
) {
    override fun execute(context: CommandContext) {
        val args = context.args
        if (args.isEmpty()) {
            context.send("<red>Uso: /tp <jugador> [destino] | /tp <x> <y> <z></red>")
            return
        }

        when (args.size) {
            1 -> {
                // /tp <jugador>
                context.requirePlayer { player ->
                    val target = Bukkit.getPlayer(args[0])
                    if (target == null || !target.isOnline) {
                        context.send("<red>El jugador no está en línea.</red>")
                        return@requirePlayer
                    }
                    // The sender lands on the target's current location, so the target's facing is
                    // taken as well.
                    service.teleport(player, target.location, 0L)
                    context.send("<green>Teletransportado hacia <yellow>${target.name}</yellow>.</green>")
                }
            }
            // This form has no requirePlayer, so a non-player sender can move one player to
            // another. If both names match the same player, that player is sent to their own spot.
            2 -> {
                // /tp <jugador> <destino>
                val target1 = Bukkit.getPlayer(args[0])
                val target2 = Bukkit.getPlayer(args[1])
                // Both players are checked before anything moves, so a bad second name leaves the
                // first player where they are.
                if (target1 == null || !target1.isOnline || target2 == null || !target2.isOnline) {
                    context.send("<red>Uno o ambos jugadores no están en línea.</red>")
                    return
                }
                service.teleport(target1, target2.location, 0L)
                context.send("<green>Teletransportado <yellow>${target1.name}</yellow> hacia <yellow>${target2.name}</yellow>.</green>")
            }
            3 -> {
                // /tp <x> <y> <z>
                context.requirePlayer { player ->
                    val x = args[0].toDoubleOrNull()
                    val y = args[1].toDoubleOrNull()
                    val z = args[2].toDoubleOrNull()
                    if (x == null || y == null || z == null) {
                        context.send("<red>Coordenadas numéricas inválidas.</red>")
                        return@requirePlayer
                    }
                    // The Location uses the sender's current world and keeps their yaw and pitch,
                    // so only position changes. For example, /tp 10 64 -5 while facing north
                    // leaves the sender at 10, 64, -5 still facing north.
                    val loc = org.bukkit.Location(player.world, x, y, z, player.yaw, player.pitch)
                    service.teleport(player, loc, 0L)
                    context.send("<green>Teletransportado a <yellow>$x, $y, $z</yellow>.</green>")
                }
            }
            // The first argument names the player to move.
            4 -> {
                // /tp <jugador> <x> <y> <z>
                val target = Bukkit.getPlayer(args[0])
                if (target == null || !target.isOnline) {
                    context.send("<red>El jugador objetivo no está en línea.</red>")
                    return
                }
                val x = args[1].toDoubleOrNull()
                val y = args[2].toDoubleOrNull()
                val z = args[3].toDoubleOrNull()
                if (x == null || y == null || z == null) {
                    context.send("<red>Coordenadas numéricas inválidas.</red>")
                    return
                }
                // Coordinates apply in the target's world and keep the target's facing, not the
                // sender's.
                val loc = org.bukkit.Location(target.world, x, y, z, target.yaw, target.pitch)
                service.teleport(target, loc, 0L)
                context.send("<green>Teletransportado <yellow>${target.name}</yellow> a <yellow>$x, $y, $z</yellow>.</green>")
            }
            else -> {
                // Five or more arguments end here with the usage line.
                context.send("<red>Uso: /tp <jugador> [destino] | /tp <x> <y> <z></red>")
            }
        }
    }

    override fun tabComplete(context: CommandContext): List<String> {
        // Names are suggested only while the first or second argument is being typed. With no
        // arguments yet, the empty prefix matches every online player.
        if (context.args.size <= 2) {
            val typed = context.args.lastOrNull().orEmpty()
            return Bukkit.getOnlinePlayers().map { it.name }.filter { it.startsWith(typed, ignoreCase = true) }
        }
        return emptyList()
    }
}
