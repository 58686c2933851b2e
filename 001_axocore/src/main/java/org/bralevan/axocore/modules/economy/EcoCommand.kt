/*
 * Validates arguments in a fixed order (action and name, then amount, then target), applies one
 * balance change through EconomyService and reports the resulting balance. set and reset share the
 * setBalance branch. reset skips the amount argument and uses zero.
 */
package org.bralevan.axocore.modules.economy

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.Bukkit

/**
 * /eco <give|take|set|reset> <jugador> [cantidad] — Administra el saldo de un jugador, conectado
 * o no. `take` se rechaza si el saldo no alcanza.
 */
class EcoCommand(private val economyService: EconomyService) : BaseCommand(
    name = "eco",
    permission = "axocore.economy.eco",
    description = "Administra el saldo de los jugadores",
    usage = "/eco <give|take|set|reset> <jugador> [cantidad]",
    aliases = listOf("economy")
) {
    private val actions = listOf("give", "take", "set", "reset")

    override fun execute(context: CommandContext) {
        val action = context.getArgOrNull(0)?.lowercase()
        val targetName = context.getArgOrNull(1)
        // action is null when no argument was given, which also fails the membership test. Every
        // action except reset needs a third argument.
        if (action !in actions || targetName == null || (action != "reset" && context.args.size < 3)) {
            context.sendLang("economy.usage", Placeholder.unparsed("usage", usage))
            return
        }
        // Zero is accepted here, so /eco give Steve 0 succeeds. Negative or non-numeric amounts
        // report economy.invalid-amount with the raw text.
        val amount = if (action == "reset") 0.0 else context.getDoubleOrNull(2)?.takeIf { it >= 0 } ?: run {
            context.sendLang("economy.invalid-amount", Placeholder.unparsed("amount", context.args[2]))
            return
        }
        val target = Bukkit.getOfflinePlayerIfCached(targetName) ?: run {
            context.sendLang("economy.unknown-player", Placeholder.unparsed("target", targetName))
            return
        }
        val uuid = target.uniqueId
        val name = Placeholder.unparsed("target", target.name ?: targetName)
        when (action) {
            "give" -> economyService.deposit(uuid, amount)
            "take" -> if (!economyService.withdraw(uuid, amount)) {
                // Example: with a balance of 30, /eco take Steve 50 leaves the balance unchanged
                // and reports 30.00 here.
                context.sendLang("economy.eco.insufficient", name, Placeholder.unparsed("balance", economyService.format(economyService.getBalance(uuid))))
                return
            }
            else -> economyService.setBalance(uuid, amount)
        }
        context.sendLang("economy.eco.updated", name, Placeholder.unparsed("balance", economyService.format(economyService.getBalance(uuid))))
    }
}
