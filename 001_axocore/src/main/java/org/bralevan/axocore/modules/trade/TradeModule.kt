package org.bralevan.axocore.modules.trade

import org.bralevan.axocore.core.command.CommandRegistry
import org.bralevan.axocore.core.module.PluginModule
import org.bralevan.axocore.core.scheduler.Scheduler
import org.bukkit.plugin.Plugin

class TradeModule(
    private val plugin: Plugin,
    private val scheduler: Scheduler,
    private val commandRegistry: CommandRegistry
) : PluginModule("trade", "Intercambios") {

    private lateinit var service: TradeService

    /** Intercambio de ítems entre jugadores: /trade y su menú compartido. */
    override fun onEnable() {
        service = TradeService(scheduler, commandRegistry.languageManager)
        registerListener(plugin, service)
        registerCommand(commandRegistry, TradeCommand(service))
    }

    override fun onDisable() {
        // Los menús abiertos se cancelan antes de quitar el listener, para devolver los ítems
        service.cancelAll()
        super.onDisable()
    }
}
