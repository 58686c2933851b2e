package org.bralevan.axocore.modules.afk

import org.bralevan.axocore.core.command.CommandRegistry
import org.bralevan.axocore.core.module.PluginModule
import org.bralevan.axocore.core.scheduler.Scheduler
import org.bralevan.axocore.modules.economy.EconomyService
import org.bukkit.plugin.Plugin

class AfkModule(
    private val plugin: Plugin,
    private val scheduler: Scheduler,
    private val economyService: EconomyService,
    private val commandRegistry: CommandRegistry
) : PluginModule("afk", "AFK") {

    /** Estado AFK de los jugadores: aún sin contenido. */
    override fun onEnable() {
    }
}
