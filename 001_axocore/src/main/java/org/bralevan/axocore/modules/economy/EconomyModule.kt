package org.bralevan.axocore.modules.economy

import org.bralevan.axocore.core.command.CommandRegistry
import org.bralevan.axocore.core.config.ConfigManager
import org.bralevan.axocore.core.hooks.HookManager
import org.bralevan.axocore.core.module.PluginModule
import org.bralevan.axocore.modules.economy.sell.ItemWorthService
import org.bralevan.axocore.modules.economy.sell.SellService
import org.bralevan.axocore.modules.user.UserService
import org.bukkit.plugin.Plugin

/**
 * Módulo de Economía: precios de venta de ítems y el mercado de venta.
 */
class EconomyModule(
    private val plugin: Plugin,
    private val configManager: ConfigManager,
    private val economyService: EconomyService,
    private val userService: UserService,
    private val hookManager: HookManager,
    private val commandRegistry: CommandRegistry
) : PluginModule("economy", "Economía") {

    override fun onEnable() {
        val itemWorth = ItemWorthService(configManager)
        // SellService escucha los clics y el cierre de su propio menú de venta
        val sellService = SellService(configManager, itemWorth, economyService)
        registerListener(plugin, sellService)
    }
}
