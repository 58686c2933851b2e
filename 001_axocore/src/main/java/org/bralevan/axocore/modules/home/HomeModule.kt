/*
 * Groups the home commands into one plugin module. Enabling it registers /home, /sethome and
 * /delhome with the command registry; all three share the same HomeService, and only /home also
 * receives the TeleportService.
 */
package org.bralevan.axocore.modules.home

import org.bralevan.axocore.core.command.CommandRegistry
import org.bralevan.axocore.core.module.PluginModule

/**
 * Módulo del sistema de Hogares.
 */
class HomeModule(
    private val service: HomeService,
    private val teleportService: org.bralevan.axocore.modules.teleport.TeleportService,
    private val commandRegistry: CommandRegistry
) : PluginModule("home", "Hogares") {

    override fun onEnable() {
        registerCommand(commandRegistry, HomeCommand(service, teleportService))
        registerCommand(commandRegistry, SetHomeCommand(service))
        registerCommand(commandRegistry, DelHomeCommand(service))
    }
}
