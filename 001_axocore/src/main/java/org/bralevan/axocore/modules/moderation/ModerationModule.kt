package org.bralevan.axocore.modules.moderation

import org.bralevan.axocore.core.command.CommandRegistry
import org.bralevan.axocore.core.database.StorageService
import org.bralevan.axocore.core.module.PluginModule
import org.bukkit.plugin.Plugin

/**
 * Módulo de Moderación: sanciones (bans, mutes) y cárceles.
 */
class ModerationModule(
    private val plugin: Plugin,
    private val storageService: StorageService,
    private val commandRegistry: CommandRegistry
) : PluginModule("moderation", "Moderación") {

    override fun onEnable() {
        // Carga las sanciones activas y las cárceles guardadas
        val service = ModerationService(storageService)
        service.initialize()
    }
}
