/*
 * Keeps modules in a map keyed by lowercased id and runs their lifecycle: enableAll starts those
 * the main config allows, and disableAll stops only those whose enable succeeded. The map keeps
 * insertion order, so both run in registration order.
 */
package org.bralevan.axocore.core.module

import org.bralevan.axocore.core.config.ConfigManager
import org.bukkit.plugin.Plugin

class ModuleManager(
    private val plugin: Plugin,
    private val configManager: ConfigManager
) {

    private val modules = mutableMapOf<String, PluginModule>()

    fun register(module: PluginModule) {
        // Lowercasing makes ids case-insensitive, so registering "Homes" after "homes" replaces
        // the first module.
        val key = module.id.lowercase()
        modules[key] = module
    }

    fun enableAll() {
        val config = configManager.getMain()
        for ((id, module) in modules) {
            // A missing key means enabled, and the path uses the lowercased id, for example
            // modules.homes.
            val enabledInConfig = config.getBoolean("modules.$id", true)
            if (enabledInConfig) {
                try {
                    module.onEnable()
                    // Set only after onEnable returns, so a module that throws stays disabled and
                    // disableAll skips it.
                    module.isEnabled = true
                    plugin.logger.info("Módulo habilitado: ${module.name} (${id})")
                } catch (e: Exception) {
                    plugin.logger.severe("Error al habilitar el módulo ${module.name}: ${e.message}")
                    e.printStackTrace()
                }
            } else {
                plugin.logger.info("Módulo deshabilitado por configuración: ${module.name} (${id})")
            }
        }
    }

    fun disableAll() {
        for (module in modules.values) {
            if (module.isEnabled) {
                try {
                    module.onDisable()
                    module.isEnabled = false
                } catch (e: Exception) {
                    plugin.logger.severe("Error al deshabilitar el módulo ${module.name}: ${e.message}")
                }
            }
        }
    }

    fun getModule(id: String): PluginModule? = modules[id.lowercase()]

    fun getAllModules(): Collection<PluginModule> = modules.values
}
