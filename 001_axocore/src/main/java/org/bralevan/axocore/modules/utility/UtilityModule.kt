/*
 * Wires the utility commands into the shared command registry when the module is enabled. It
 * builds each command and passes it to the inherited registerCommand together with
 * commandRegistry. The module holds no state of its own and only forwards the configuration
 * manager or user service to the commands whose constructors need them.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.CommandRegistry
import org.bralevan.axocore.core.config.ConfigManager
import org.bralevan.axocore.core.module.PluginModule
import org.bralevan.axocore.modules.user.UserService

/**
 * The three constructor values are kept only to hand them to commands in onEnable; "utility" and
 * "Utilidades" go to PluginModule unchanged.
 */
class UtilityModule(
    private val configManager: ConfigManager,
    private val userService: UserService,
    private val commandRegistry: CommandRegistry,
) : PluginModule("utility", "Utilidades") {

    /**
     * Commands are registered in the written order. Only FlyCommand, GodCommand, SpeedCommand and
     * NickCommand receive userService, and only ClearInventoryCommand, InvseeCommand and
     * EnderchestCommand receive configManager; the rest are built with no arguments.
     */
    override fun onEnable() {
        registerCommand(commandRegistry, FlyCommand(userService))
        registerCommand(commandRegistry, GodCommand(userService))
        registerCommand(commandRegistry, HealCommand())
        registerCommand(commandRegistry, FeedCommand())
        registerCommand(commandRegistry, SpeedCommand(userService))

        registerCommand(commandRegistry, GamemodeCommand())
        registerCommand(commandRegistry, GmcCommand())
        registerCommand(commandRegistry, GmsCommand())
        registerCommand(commandRegistry, GmaCommand())
        registerCommand(commandRegistry, GmspCommand())

        registerCommand(commandRegistry, HatCommand())
        registerCommand(commandRegistry, ClearInventoryCommand(configManager))
        registerCommand(commandRegistry, TrashCommand())
        registerCommand(commandRegistry, InvseeCommand(configManager))
        registerCommand(commandRegistry, EnderchestCommand(configManager))
        registerCommand(commandRegistry, RepairCommand())
        registerCommand(commandRegistry, KillallCommand())

        registerCommand(commandRegistry, TimeCommand())
        registerCommand(commandRegistry, WeatherCommand())
        
        registerCommand(commandRegistry, NickCommand(userService))
        registerCommand(commandRegistry, CraftCommand())
        registerCommand(commandRegistry, AnvilCommand())
        registerCommand(commandRegistry, GrindstoneCommand())
        registerCommand(commandRegistry, StonecutterCommand())
        registerCommand(commandRegistry, LoomCommand())
        registerCommand(commandRegistry, CartographyCommand())
        registerCommand(commandRegistry, SmithingCommand())
        
        registerCommand(commandRegistry, TopCommand())
        registerCommand(commandRegistry, JumpCommand())
        registerCommand(commandRegistry, SuicideCommand())
        registerCommand(commandRegistry, NearCommand())
    }
}
