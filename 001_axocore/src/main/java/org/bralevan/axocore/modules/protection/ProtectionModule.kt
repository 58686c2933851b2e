package org.bralevan.axocore.modules.protection

import org.bralevan.axocore.AxoCore
import org.bralevan.axocore.core.config.ConfigManager
import org.bralevan.axocore.core.module.PluginModule
import org.bralevan.axocore.core.module.protection.ProtectionManager
import org.bralevan.axocore.core.module.protection.listener.ProtectionListener

/**
 * Módulo de Protección: aplica las reglas de mundo de modulos/protection.yml.
 */
class ProtectionModule(
    private val plugin: AxoCore,
    private val configManager: ConfigManager
) : PluginModule("protection", "Protección") {

    override fun onEnable() {
        // El gestor lee protection.yml en cada consulta, así que un reload se aplica sin reconstruirlo
        val manager = ProtectionManager(plugin, configManager)
        registerListener(plugin, ProtectionListener(plugin, manager))
    }
}
