package org.bralevan.axocore.modules.afkzone

import org.bralevan.axocore.core.command.CommandRegistry
import org.bralevan.axocore.core.module.PluginModule
import org.bralevan.axocore.modules.teleport.TeleportService

/**
 * Módulo de Zonas AFK: recompensas por permanecer en una zona.
 */
class AfkZoneModule(
    private val afkZoneService: AfkZoneService,
    private val teleportService: TeleportService,
    private val commandRegistry: CommandRegistry
) : PluginModule("afkzone", "Zonas AFK") {

    override fun onEnable() {
        // Crea la tabla, carga las zonas e inicia el bucle de recompensas
        afkZoneService.initialize()
        registerCommand(commandRegistry, AfkZoneCommand(afkZoneService, teleportService))
    }

    override fun onDisable() {
        afkZoneService.shutdown()
        super.onDisable()
    }
}
