/*
 * Wires the teleport feature by preparing the shared TeleportService on enable. It then registers
 * thirteen commands that all receive that same instance, and a listener that cancels a pending
 * warmup on block change.
 */
package org.bralevan.axocore.modules.teleport

import org.bralevan.axocore.core.command.CommandRegistry
import org.bralevan.axocore.core.module.PluginModule
import org.bukkit.plugin.Plugin

/**
 * Módulo de Teletransporte: solicitudes TPA, teletransporte directo, spawn, warps, /back y cancelación
 * del warmup al moverse.
 */
class TeleportModule(
    private val plugin: Plugin,
    private val service: TeleportService,
    private val commandRegistry: CommandRegistry
) : PluginModule("teleport", "Teletransporte") {

    override fun onEnable() {
        // Warps y spawn se cargan antes de registrar los comandos
        service.initialize()
        // Every command gets the same service object, so warps, the spawn and pending requests it
        // holds are seen alike by all of them.
        registerCommand(commandRegistry, TpaCommand(service))
        registerCommand(commandRegistry, TpaHereCommand(service))
        registerCommand(commandRegistry, TpAcceptCommand(service))
        registerCommand(commandRegistry, TpDenyCommand(service))
        registerCommand(commandRegistry, TpCommand(service))
        registerCommand(commandRegistry, TpHereCommand(service))
        registerCommand(commandRegistry, TpAllCommand(service))
        registerCommand(commandRegistry, SpawnCommand(service))
        registerCommand(commandRegistry, SetSpawnCommand(service))
        registerCommand(commandRegistry, WarpCommand(service))
        registerCommand(commandRegistry, SetWarpCommand(service))
        registerCommand(commandRegistry, DelWarpCommand(service))
        registerCommand(commandRegistry, BackCommand(service))
        // The listener goes to the plugin's event system, not the command registry.
        registerListener(plugin, TeleportListener(service))
    }
}
