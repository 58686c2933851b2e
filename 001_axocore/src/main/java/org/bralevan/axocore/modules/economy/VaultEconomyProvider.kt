/*
 * Adapts EconomyService to Vault's Economy interface, so balance reads, checks and transfers from
 * other plugins go through the same UUID-keyed balances. Each OfflinePlayer is reduced to its
 * uniqueId before the service is called, and every response carries the balance read back after
 * the operation.
 */
package org.bralevan.axocore.modules.economy

import net.milkbowl.vault.economy.Economy
import net.milkbowl.vault.economy.EconomyResponse
import org.bukkit.OfflinePlayer
import org.bukkit.plugin.Plugin

/**
 * Proveedor de la economía de Vault sobre [EconomyService]: así los demás plugins que buscan el
 * servicio `Economy` usan los saldos de AxoCore.
 */
class VaultEconomyProvider(
    private val plugin: Plugin,
    private val economyService: EconomyService
) : Economy {

    override fun isEnabled(): Boolean = plugin.isEnabled

    override fun getName(): String = plugin.name

    /**
     * The service formats the number and the dollar sign is added here.
     */
    override fun format(amount: Double): String = "$" + economyService.format(amount)

    /**
     * Every player is reported as having an account, so Vault callers never need to create one
     * first.
     */
    override fun hasAccount(player: OfflinePlayer): Boolean = true

    override fun getBalance(player: OfflinePlayer): Double = economyService.getBalance(player.uniqueId)

    override fun has(player: OfflinePlayer, amount: Double): Boolean = economyService.has(player.uniqueId, amount)

    override fun withdrawPlayer(player: OfflinePlayer, amount: Double): EconomyResponse {
        // A false result from the service becomes FAILURE with 0.0 moved and the balance read
        // after the attempt.
        if (!economyService.withdraw(player.uniqueId, amount)) {
            return EconomyResponse(0.0, getBalance(player), EconomyResponse.ResponseType.FAILURE, "Fondos insuficientes")
        }
        return EconomyResponse(amount, getBalance(player), EconomyResponse.ResponseType.SUCCESS, null)
    }

    override fun depositPlayer(player: OfflinePlayer, amount: Double): EconomyResponse {
        // No result is read from the deposit, so the response is always SUCCESS with the requested
        // amount.
        economyService.deposit(player.uniqueId, amount)
        return EconomyResponse(amount, getBalance(player), EconomyResponse.ResponseType.SUCCESS, null)
    }
}
