/*
 * Builds one ModerationService, initializes it and hands it to every moderation command and the
 * listener, so they share the same state. It also schedules a repeating sync task that frees
 * jailed players whose time has run out. On disable it cancels that task before the base cleanup.
 */
package org.bralevan.axocore.modules.moderation

import org.bralevan.axocore.core.command.CommandRegistry
import org.bralevan.axocore.core.database.StorageService
import org.bralevan.axocore.core.module.PluginModule
import org.bralevan.axocore.core.scheduler.Scheduler
import org.bukkit.Bukkit
import org.bukkit.plugin.Plugin

/**
 * Módulo de Moderación: sanciones (bans, mutes) y cárceles.
 */
class ModerationModule(
    private val plugin: Plugin,
    private val storageService: StorageService,
    private val commandRegistry: CommandRegistry
) : PluginModule("moderation", "Moderación") {

    /**
     * Kept so onDisable can cancel it; it stays null until onEnable sets it.
     */
    private var expiryTask: Scheduler.Task? = null

    override fun onEnable() {
        // Carga las sanciones activas y las cárceles guardadas
        val service = ModerationService(storageService)
        // Called before any command or the listener is registered, so they are wired to an
        // initialized service.
        service.initialize()
        val lang = commandRegistry.languageManager

        registerCommand(commandRegistry, BanCommand(service, lang))
        registerCommand(commandRegistry, TempBanCommand(service, lang))
        registerCommand(commandRegistry, UnbanCommand(service))
        registerCommand(commandRegistry, BanInfoCommand(service, lang))
        registerCommand(commandRegistry, MuteCommand(service, lang))
        registerCommand(commandRegistry, TempMuteCommand(service, lang))
        registerCommand(commandRegistry, UnmuteCommand(service))
        registerCommand(commandRegistry, MuteInfoCommand(service, lang))
        registerCommand(commandRegistry, JailCommand(service, lang))
        registerCommand(commandRegistry, UnjailCommand(service))
        registerCommand(commandRegistry, JailInfoCommand(service, lang))
        registerListener(plugin, ModerationListener(service, lang))

        // Cada segundo libera a los encarcelados cuya condena ha vencido (bans y mutes vencen al consultarse)
        expiryTask = Scheduler.create(plugin).runRepeatingSync(20L, 20L) {
            // expireJails returns the UUIDs it released, and only those currently online get the
            // expired message.
            for (uuid in service.expireJails()) {
                Bukkit.getPlayer(uuid)?.let { lang.send(it, "moderation.jail.expired") }
            }
        }
    }

    override fun onDisable() {
        // The null check covers the case where onEnable never set the task.
        expiryTask?.cancel()
        super.onDisable()
    }
}
