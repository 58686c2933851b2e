package org.bralevan.axocore.modules.economy

import net.milkbowl.vault.economy.Economy
import org.bralevan.axocore.core.command.CommandRegistry
import org.bralevan.axocore.core.config.ConfigManager
import org.bralevan.axocore.core.hooks.HookManager
import org.bralevan.axocore.core.module.PluginModule
import org.bralevan.axocore.modules.economy.sell.ItemWorthService
import org.bralevan.axocore.modules.economy.sell.SellService
import org.bralevan.axocore.modules.user.UserService
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.server.PluginEnableEvent
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.ServicePriority

/**
 * Módulo de Economía: saldo, pagos, administración del saldo, precios de venta de ítems y el
 * mercado de venta. Con Vault presente registra la economía de AxoCore como su proveedor
 * `Economy`.
 */
class EconomyModule(
    private val plugin: Plugin,
    private val configManager: ConfigManager,
    private val economyService: EconomyService,
    private val userService: UserService,
    private val hookManager: HookManager,
    private val commandRegistry: CommandRegistry
) : PluginModule("economy", "Economía") {

    /** El proveedor registrado en Vault, o null si no hay ninguno. */
    private var vaultProvider: Any? = null

    override fun onEnable() {
        val itemWorth = ItemWorthService(configManager)
        // SellService escucha los clics y el cierre de su propio menú de venta
        val sellService = SellService(configManager, itemWorth, economyService)
        registerListener(plugin, sellService)

        registerCommand(commandRegistry, BalanceCommand(economyService))
        registerCommand(commandRegistry, PayCommand(configManager, economyService, userService))
        registerCommand(commandRegistry, PayToggleCommand(userService))
        registerCommand(commandRegistry, EcoCommand(economyService))
        registerCommand(commandRegistry, SellCommand(sellService))

        if (hookManager.isVault) registerVault()
        // Vault puede activarse después de AxoCore: entonces se registra el proveedor al activarse.
        registerListener(plugin, object : Listener {
            @EventHandler
            fun onPluginEnable(event: PluginEnableEvent) {
                if (event.plugin.name.equals("Vault", ignoreCase = true)) registerVault()
            }
        })
    }

    override fun onDisable() {
        unregisterVault()
        super.onDisable()
    }

    private fun registerVault() {
        // Se quita el anterior para no acumular proveedores si se llama otra vez.
        unregisterVault()
        val provider = VaultEconomyProvider(plugin, economyService)
        plugin.server.servicesManager.register(Economy::class.java, provider, plugin, ServicePriority.Highest)
        vaultProvider = provider
        plugin.logger.info("Hook de Vault registrado correctamente")
    }

    private fun unregisterVault() {
        val provider = vaultProvider ?: return
        plugin.server.servicesManager.unregister(Economy::class.java, provider)
        vaultProvider = null
    }
}
