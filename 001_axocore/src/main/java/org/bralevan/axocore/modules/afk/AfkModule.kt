package org.bralevan.axocore.modules.afk

import org.bralevan.axocore.core.command.CommandRegistry
import org.bralevan.axocore.core.module.PluginModule
import org.bralevan.axocore.core.scheduler.Scheduler
import org.bralevan.axocore.modules.economy.EconomyService
import org.bukkit.plugin.Plugin

/**
 * `/afk`, la actividad que termina el AFK y el AFK automático tras `afk.idle-seconds` de
 * config.yml. economyService no se usa: el AFK no cobra ni paga nada.
 */
class AfkModule(
    private val plugin: Plugin,
    private val scheduler: Scheduler,
    private val economyService: EconomyService,
    private val commandRegistry: CommandRegistry
) : PluginModule("afk", "AFK") {

    private var service: AfkService? = null

    override fun onEnable() {
        val afkService = AfkService(scheduler, commandRegistry.languageManager, plugin.config.getLong("afk.idle-seconds", 300L))
        afkService.initialize()
        service = afkService
        registerListener(plugin, AfkListener(afkService))
        registerCommand(commandRegistry, AfkCommand(afkService))
    }

    override fun onDisable() {
        service?.shutdown()
        super.onDisable()
    }
}
