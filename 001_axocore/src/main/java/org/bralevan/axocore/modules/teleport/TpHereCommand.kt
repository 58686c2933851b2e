/*
 * Handles /tphere (alias /s), which pulls a named online player straight to the sender's current
 * location through TeleportService.teleport. It then tells both sides. Tab completion lists online
 * names for the first argument.
 */
package org.bralevan.axocore.modules.teleport

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bralevan.axocore.core.text.sendMsg
import org.bukkit.Bukkit

class TpHereCommand(private val service: TeleportService) : BaseCommand(
    name = "tphere",
    permission = "axocore.admin.tphere",
    description = "Teletransporta a un jugador hacia tu posición inmediatamente",
    usage = "/tphere <jugador>",
    aliases = listOf("s")
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val targetName = context.getArgOrNull(0) ?: run {
                context.send("<red>Uso: /tphere <jugador></red>")
                return@requirePlayer
            }
            val target = Bukkit.getPlayer(targetName)
            if (target == null || !target.isOnline) {
                context.send("<red>El jugador no está en línea.</red>")
                return@requirePlayer
            }
            service.teleport(target, player.location, 0L)
            context.send("<green>Has teletransportado a <yellow>${target.name}</yellow> hacia ti.</green>")
            // The target's notice goes through sendMsg with a <prefix> tag, while the sender's
            // reply goes through context.send.
            target.sendMsg("<prefix><yellow>Has sido teletransportado hacia el staff <gold>${player.name}</gold>.</yellow>")
        }
    }

    override fun tabComplete(context: CommandContext): List<String> {
        // Names are matched against the partial first argument case-insensitively, so "st"
        // suggests "Steve".
        if (context.args.size == 1) {
            return Bukkit.getOnlinePlayers().map { it.name }.filter { it.startsWith(context.args[0], ignoreCase = true) }
        }
        return emptyList()
    }
}
