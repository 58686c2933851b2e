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

    /** Intercambio de ítems entre jugadores: aún sin contenido. */
    override fun onEnable() {
    }
}
