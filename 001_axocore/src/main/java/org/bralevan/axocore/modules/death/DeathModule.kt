/*
 * Registers a DeathListener on enable only if the death config is enabled then; enabling it later
 * needs the module enabled again.
 */
package org.bralevan.axocore.modules.death

import org.bralevan.axocore.core.module.PluginModule
import org.bralevan.axocore.core.scheduler.Scheduler
import org.bukkit.Bukkit
import org.bukkit.plugin.Plugin

class DeathModule(
    private val plugin: Plugin,
    private val deathService: DeathService,
    private val scheduler: Scheduler
) : PluginModule(
    "death",
    "Muerte y Reaparición"
) {

    override fun onEnable() {
        if (deathService.isEnabled) {
            Bukkit.getPluginManager().registerEvents(DeathListener(deathService, scheduler), plugin)
        }
    }
}
