/*
 * Assembles the chat feature on enable: one ChatListener for formatting and mentions, a single
 * MessageService shared by /msg and /reply, four ToggleCommands that each flip one UserProfile
 * flag, and the block/unblock pair. Everything is built on the same UserService, so the flags the
 * toggles flip are the ones the listener and message service read.
 */
package org.bralevan.axocore.modules.chat

import org.bralevan.axocore.core.command.CommandRegistry
import org.bralevan.axocore.core.config.ConfigManager
import org.bralevan.axocore.core.hooks.HookManager
import org.bralevan.axocore.core.module.PluginModule
import org.bralevan.axocore.core.scheduler.Scheduler
import org.bralevan.axocore.modules.user.UserProfile
import org.bralevan.axocore.modules.user.ToggleCommand
import org.bralevan.axocore.modules.user.UserService
import org.bukkit.permissions.PermissionDefault
import org.bukkit.plugin.Plugin

class ChatModule(
    private val plugin: Plugin,
    private val configManager: ConfigManager,
    private val userService: UserService,
    private val hookManager: HookManager,
    private val scheduler: Scheduler,
    private val commandRegistry: CommandRegistry
) : PluginModule("chat", "Chat") {

    /** Formato de chat, menciones, mensajes privados, ajustes de chat y bloqueos. */
    override fun onEnable() {
        // Taken from the command registry so the listener, private messages and commands all send
        // through the same language manager.
        val languageManager = commandRegistry.languageManager
        // Must be a single instance: its reply map is what lets /reply find the partner recorded
        // by /msg.
        val messages = MessageService(userService, languageManager)
        registerListener(plugin, ChatListener(configManager, userService, hookManager, scheduler, languageManager))

        registerCommand(commandRegistry, MsgCommand(messages))
        registerCommand(commandRegistry, ReplyCommand(messages))
        registerCommand(commandRegistry, ToggleCommand("msgtoggle", "axocore.utility.msgtoggle",
            "Activa o desactiva los mensajes privados", userService, UserProfile::pmEnabled))
        registerCommand(commandRegistry, ToggleCommand("mentiontoggle", "axocore.utility.mentiontoggle",
            "Activa o desactiva los avisos de mención", userService, UserProfile::mentionsEnabled))
        registerCommand(commandRegistry, ToggleCommand("chattoggle", "axocore.utility.chattoggle",
            "Activa o desactiva el chat", userService, UserProfile::chatEnabled))
        // Unlike the other toggles, social spy is granted only to operators by default and also
        // answers to msgspy.
        registerCommand(commandRegistry, ToggleCommand("socialspy", "axocore.utility.socialspy",
            "Activa o desactiva el espía de mensajes privados", userService, UserProfile::socialSpyEnabled,
            aliases = listOf("msgspy"), permissionDefault = PermissionDefault.OP))
        registerCommand(commandRegistry, BlockCommand(block = true))
        registerCommand(commandRegistry, BlockCommand(block = false))
    }
}
