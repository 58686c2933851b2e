/*
 * Handles /trade for players. A first argument of accept or deny answers the caller's pending
 * request through the service. Any other argument must name an online player other than the
 * caller, who is then sent a trade request. Tab completion offers both keywords and online player
 * names.
 */
package org.bralevan.axocore.modules.trade

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.Bukkit
import org.bukkit.permissions.PermissionDefault

/**
 * Comando de intercambio (/trade <jugador>, /trade accept, /trade deny).
 */
class TradeCommand(private val service: TradeService) : BaseCommand(
    name = "trade",
    permission = "axocore.trade.use",
    description = "Intercambia objetos con otro jugador",
    usage = "/trade <jugador|accept|deny>",
    permissionDefault = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val arg = context.getArgOrNull(0) ?: run {
                context.sendLang("trade.usage")
                return@requirePlayer
            }
            // Keywords are compared in lowercase and take precedence over player names.
            when (arg.lowercase()) {
                "accept" -> service.accept(player)
                "deny" -> service.deny(player)
                else -> {
                    val target = Bukkit.getPlayer(arg)
                    // A null or offline result gives the not-found reply with the name as typed.
                    if (target == null || !target.isOnline) {
                        context.sendLang("command.player-not-found", Placeholder.unparsed("target", arg))
                        return@requirePlayer
                    }
                    // Comparing UUIDs stops a player from trading with themselves.
                    if (target.uniqueId == player.uniqueId) {
                        context.sendLang("trade.self")
                        return@requirePlayer
                    }
                    service.sendRequest(player, target)
                }
            }
        }
    }

    override fun tabComplete(context: CommandContext): List<String> {
        // Only the first argument completes. For example, "de" yields deny plus any online names
        // starting with de, ignoring case.
        if (context.args.size == 1) {
            return (listOf("accept", "deny") + Bukkit.getOnlinePlayers().map { it.name })
                .filter { it.startsWith(context.args[0], ignoreCase = true) }
        }
        return emptyList()
    }
}
