package org.bralevan.axocore.modules.announcement

import org.bralevan.axocore.core.command.CommandRegistry
import org.bralevan.axocore.core.config.ConfigManager
import org.bralevan.axocore.core.module.PluginModule
import org.bralevan.axocore.core.scheduler.Scheduler
import org.bralevan.axocore.modules.user.UserService

class AnnouncementModule(
    private val scheduler: Scheduler,
    private val configManager: ConfigManager,
    private val userService: UserService,
    private val commandRegistry: CommandRegistry
) : PluginModule("announcement", "Anuncios") {

    /** Anuncios automáticos: aún sin contenido. */
    override fun onEnable() {
    }
}
