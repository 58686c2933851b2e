/*
 * Wires the automatic announcement feature into the module lifecycle. onEnable builds one
 * AnnouncementService and starts its repeating task. It then registers the announcement command
 * and a toggle bound to UserProfile.announcementsEnabled. onDisable stops that same service.
 */
package org.bralevan.axocore.modules.announcement

import org.bralevan.axocore.core.command.CommandRegistry
import org.bralevan.axocore.core.config.ConfigManager
import org.bralevan.axocore.core.module.PluginModule
import org.bralevan.axocore.core.scheduler.Scheduler
import org.bralevan.axocore.modules.user.ToggleCommand
import org.bralevan.axocore.modules.user.UserProfile
import org.bralevan.axocore.modules.user.UserService

class AnnouncementModule(
    private val scheduler: Scheduler,
    private val configManager: ConfigManager,
    private val userService: UserService,
    private val commandRegistry: CommandRegistry
) : PluginModule("announcement", "Anuncios") {

    private var service: AnnouncementService? = null

    /** La tarea de anuncios automáticos y los comandos /announcement y /announcetoggle. */
    override fun onEnable() {
        val announcementService = AnnouncementService(scheduler, configManager, userService)
        announcementService.initialize()
        // Kept so onDisable can stop the task. It stays null if onEnable never ran, which is what
        // the safe call on shutdown relies on.
        service = announcementService
        registerCommand(commandRegistry, AnnouncementCommand(announcementService))
        registerCommand(commandRegistry, ToggleCommand("announcetoggle", "axocore.utility.announcetoggle",
            "Activa o desactiva los anuncios automáticos", userService, UserProfile::announcementsEnabled,
            messages = "announcement.toggle"))
    }

    override fun onDisable() {
        service?.shutdown()
        super.onDisable()
    }
}
