package org.bralevan.axocore.modules.vanish

import org.bralevan.axocore.core.command.CommandRegistry
import org.bralevan.axocore.core.module.PluginModule
import org.bukkit.plugin.Plugin

class VanishModule(
    private val plugin: Plugin,
    private val service: VanishService,
    private val commandRegistry: CommandRegistry,
) : PluginModule("vanish", "Sigilo y Vanish Staff") {

    /**
     * Starts the service's repeating reminder, then registers the listener and the /vanish
     * command, with all three sharing one VanishService.
     */
    override fun onEnable() {
        service.initialize()
        registerListener(plugin, VanishListener(service))
        registerCommand(commandRegistry, VanishCommand(service))
    }
}
