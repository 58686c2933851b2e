/*
 * Reads a balance through EconomyService and sends it formatted to two decimals with thousands
 * separators. Without an argument it reports the sender's own balance and needs a player. With a
 * name it checks the others permission and resolves the name from the server's offline-player
 * cache, so it works even when that player is not online.
 */
package org.bralevan.axocore.modules.economy

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.Bukkit
import org.bukkit.permissions.PermissionDefault

/**
 * /balance [jugador] — Muestra tu saldo o, con `axocore.economy.balance.others`, el de otro
 * jugador (también desconectado).
 */
class BalanceCommand(private val economyService: EconomyService) : BaseCommand(
    name = "balance",
    permission = "axocore.economy.balance",
    description = "Muestra tu saldo o el de otro jugador",
    usage = "/balance [jugador]",
    aliases = listOf("bal", "money"),
    permissionDefault = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        val targetName = context.getArgOrNull(0)
        if (targetName == null) {
            context.requirePlayer { player ->
                context.sendLang("economy.balance.self", Placeholder.unparsed("balance", economyService.format(economyService.getBalance(player.uniqueId))))
            }
            return
        }
        if (!context.sender.hasPermission("axocore.economy.balance.others")) {
            context.sendLang("command.no-permission")
            return
        }
        // Only names the server has cached resolve; a name that is not in the cache gets
        // economy.unknown-player.
        val target = Bukkit.getOfflinePlayerIfCached(targetName) ?: run {
            context.sendLang("economy.unknown-player", Placeholder.unparsed("target", targetName))
            return
        }
        // When the cached player has no stored name, the name as typed is shown.
        context.sendLang(
            "economy.balance.other",
            Placeholder.unparsed("target", target.name ?: targetName),
            Placeholder.unparsed("balance", economyService.format(economyService.getBalance(target.uniqueId)))
        )
    }
}
