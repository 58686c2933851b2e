/*
 * Sets up the RTP feature when the module is enabled. It builds an RtpService from the shared
 * scheduler and teleport service, then registers RtpCommand with the command registry.
 */
package org.bralevan.axocore.modules.rtp

import org.bralevan.axocore.core.command.CommandRegistry
import org.bralevan.axocore.core.module.PluginModule
import org.bralevan.axocore.core.scheduler.Scheduler
import org.bralevan.axocore.modules.teleport.TeleportService

class RtpModule(
    private val scheduler: Scheduler,
    private val teleportService: TeleportService,
    private val commandRegistry: CommandRegistry
) : PluginModule("rtp", "RTP") {

    override fun onEnable() {
        val rtpService = RtpService(scheduler, teleportService)
        registerCommand(commandRegistry, RtpCommand(rtpService))
    }
}
