package org.bralevan.axocore.modules.chat

import org.bralevan.axocore.core.command.CommandRegistry
import org.bralevan.axocore.core.config.ConfigManager
import org.bralevan.axocore.core.hooks.HookManager
import org.bralevan.axocore.core.module.PluginModule
import org.bralevan.axocore.core.scheduler.Scheduler
import org.bralevan.axocore.modules.user.UserService
import org.bukkit.plugin.Plugin

class ChatModule(
    private val plugin: Plugin,
    private val configManager: ConfigManager,
    private val userService: UserService,
    private val hookManager: HookManager,
    private val scheduler: Scheduler,
    private val commandRegistry: CommandRegistry
) : PluginModule("chat", "Chat") {

    /** Formato de chat, mensajes privados y menciones: aún sin contenido. */
    override fun onEnable() {
    }
}
