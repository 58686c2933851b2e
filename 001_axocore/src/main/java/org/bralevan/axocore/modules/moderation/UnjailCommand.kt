/*
 * Releases a player from jail, online or cached offline, through unjailPlayer. A false result from
 * it means there was no jail record. An online target is also told.
 */
package org.bralevan.axocore.modules.moderation

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext

class UnjailCommand(private val service: ModerationService) : BaseCommand(
    name = "unjail",
    permission = "axocore.moderation.unjail",
    description = "Saca a un jugador de la cárcel y lo devuelve a donde estaba",
    usage = "/unjail <jugador>"
) {
    override fun execute(context: CommandContext) {
        val target = context.findTarget(0, usage) ?: return
        val name = Placeholder.unparsed("player", target.name ?: context.args[0])
        // The target does not need to be online to be released.
        if (!service.unjailPlayer(target.uniqueId)) {
            context.sendLang("moderation.unjail.not-jailed", name)
            return
        }
        context.sendLang("moderation.unjail.success", name)
        // The target's notice uses the same player placeholder as the sender's message.
        target.player?.let { context.sendLangTo(it, "moderation.unjail.target-unjailed", name) }
    }
}
