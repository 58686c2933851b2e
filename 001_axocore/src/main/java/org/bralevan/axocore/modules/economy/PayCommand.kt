/*
 * Runs a payment in two phases. execute validates the sender, amount, target, the receiver's
 * payEnabled flag and the sender's balance, then either pays at once or opens a confirm menu whose
 * confirm action calls the same pay method. pay withdraws first and deposits only if that
 * succeeded, so no money is created when the balance has dropped in the meantime. Offline targets
 * are loaded through UserService and are told about the payment only if online.
 */
package org.bralevan.axocore.modules.economy

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bralevan.axocore.core.config.ConfigManager
import org.bralevan.axocore.core.menu.MenuYamlLoader
import org.bralevan.axocore.modules.user.UserService
import org.bukkit.Bukkit
import org.bukkit.OfflinePlayer
import org.bukkit.entity.Player
import org.bukkit.permissions.PermissionDefault

/**
 * /pay <jugador> <cantidad> — Paga a otro jugador (también desconectado).
 * Se rechaza si el receptor tiene los pagos desactivados (salvo `axocore.bypass.pay.toggle`) o si
 * no te alcanza el saldo. Pide confirmación con el menú `menus/economy/confirm-pay.yml`, salvo a
 * quien tiene `axocore.bypass.payconfirm`.
 */
class PayCommand(
    private val configManager: ConfigManager,
    private val economyService: EconomyService,
    private val userService: UserService
) : BaseCommand(
    name = "pay",
    permission = "axocore.economy.pay",
    description = "Paga dinero a otro jugador",
    usage = "/pay <jugador> <cantidad>",
    permissionDefault = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val targetName = context.getArgOrNull(0)
            val rawAmount = context.getArgOrNull(1)
            if (targetName == null || rawAmount == null) {
                context.sendLang("economy.usage", Placeholder.unparsed("usage", usage))
                return@requirePlayer
            }
            // Must be strictly positive: 0, -5 and non-numeric text all report
            // economy.invalid-amount.
            val amount = rawAmount.toDoubleOrNull()?.takeIf { it > 0 } ?: run {
                context.sendLang("economy.invalid-amount", Placeholder.unparsed("amount", rawAmount))
                return@requirePlayer
            }
            val target = Bukkit.getOfflinePlayerIfCached(targetName) ?: run {
                context.sendLang("economy.unknown-player", Placeholder.unparsed("target", targetName))
                return@requirePlayer
            }
            // Compared by UUID, so paying yourself under any spelling of your name that resolves
            // to you is still refused.
            if (target.uniqueId == player.uniqueId) {
                context.sendLang("economy.pay.self")
                return@requirePlayer
            }
            val name = target.name ?: targetName
            // getOrLoadProfile lets this check work for offline receivers. The bypass permission
            // is checked on the payer, not the receiver.
            if (!userService.getOrLoadProfile(target.uniqueId).payEnabled && !player.hasPermission("axocore.bypass.pay.toggle")) {
                context.sendLang("economy.pay.disabled", Placeholder.unparsed("target", name))
                return@requirePlayer
            }
            // Early check so the menu never opens for a payer who already cannot afford the
            // amount.
            if (!economyService.has(player.uniqueId, amount)) {
                context.sendLang("economy.pay.insufficient", Placeholder.unparsed("balance", economyService.format(economyService.getBalance(player.uniqueId))))
                return@requirePlayer
            }
            if (player.hasPermission("axocore.bypass.payconfirm")) {
                pay(context, player, target, name, amount)
            } else {
                openConfirm(context, player, target, name, amount)
            }
        }
    }

    /** El saldo se comprueba otra vez: pudo cambiar mientras el menú estaba abierto. */
    private fun pay(context: CommandContext, player: Player, target: OfflinePlayer, name: String, amount: Double) {
        val formatted = Placeholder.unparsed("amount", economyService.format(amount))
        if (!economyService.withdraw(player.uniqueId, amount)) {
            context.sendLang("economy.pay.insufficient", Placeholder.unparsed("balance", economyService.format(economyService.getBalance(player.uniqueId))))
            return
        }
        // The deposit happens only after a successful withdraw, so a failed withdraw leaves both
        // balances untouched.
        economyService.deposit(target.uniqueId, amount)
        context.sendLang("economy.pay.sent", formatted, Placeholder.unparsed("target", name))
        // target.player is null for offline receivers, who get no notice.
        target.player?.let { context.sendLangTo(it, "economy.pay.received", formatted, Placeholder.unparsed("player", player.name)) }
    }

    private fun openConfirm(context: CommandContext, player: Player, target: OfflinePlayer, name: String, amount: Double) {
        // %new_balance% is computed when the menu opens: a balance of 100 and an amount of 30 show
        // 70.00, even if the balance changes before confirming.
        val placeholders = mapOf(
            "%player%" to player.name,
            "%target%" to name,
            "%amount%" to economyService.format(amount),
            "%new_balance%" to economyService.format(economyService.getBalance(player.uniqueId) - amount)
        )
        // The confirm and cancel callbacks capture this command context, so their replies go back
        // through the original sender's context.
        MenuYamlLoader.createConfirmMenu(
            configManager.get("menus/economy/confirm-pay.yml"),
            "<#3B82F6><bold>Confirmar Pago</bold>",
            placeholders,
            onConfirm = { pay(context, player, target, name, amount) },
            onCancel = { context.sendLang("economy.payments.pay-cancelled", Placeholder.unparsed("player", name)) }
        ).open(player)
    }
}
