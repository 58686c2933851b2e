/*
 * Enables the kit module by initializing the shared KitService first and then registering the kit,
 * createkit and deletekit commands, all built on that same service instance.
 */
package org.bralevan.axocore.modules.kit

import org.bralevan.axocore.core.command.CommandRegistry
import org.bralevan.axocore.core.module.PluginModule

class KitModule(
    private val service:         KitService,
    private val commandRegistry: CommandRegistry,
) : PluginModule("kit", "Kits") {

    override fun onEnable() {
        service.initialize()
        registerCommand(commandRegistry, KitCommand(service))
        registerCommand(commandRegistry, CreateKitCommand(service))
        registerCommand(commandRegistry, DeleteKitCommand(service))
    }
}
