/*
 * Base class for a module: subclasses implement onEnable and use the helpers to register listeners
 * and commands, which are also recorded in lists so the default onDisable can unregister every
 * tracked listener from Bukkit and empty both lists.
 */
package org.bralevan.axocore.core.module

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandRegistry
import org.bukkit.Bukkit
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener
import org.bukkit.plugin.Plugin

abstract class PluginModule(
    val id: String,
    val name: String
) {

    var isEnabled: Boolean = false
        /**
         * Only code in the same Kotlin module, such as ModuleManager, can change this flag.
         */
        internal set

    protected val listeners = mutableListOf<Listener>()
    protected val commands = mutableListOf<BaseCommand>()

    // ─── Ciclo de vida ─────────────────────────────────────────────────────

    abstract fun onEnable()

    /**
     * Overrides should call super, or the tracked listeners stay registered with Bukkit.
     */
    open fun onDisable() {
        for (listener in listeners) {
            HandlerList.unregisterAll(listener)
        }
        listeners.clear()
        commands.clear()
    }

    open fun onReload() {
        // Opcional: sobreescribir en los módulos según necesidad
    }

    // ─── Helpers ───────────────────────────────────────────────────────────

    fun registerListener(plugin: Plugin, listener: Listener) {
        listeners.add(listener)
        Bukkit.getPluginManager().registerEvents(listener, plugin)
    }

    fun registerCommand(commandRegistry: CommandRegistry, command: BaseCommand) {
        commands.add(command)
        commandRegistry.register(command)
    }
}
