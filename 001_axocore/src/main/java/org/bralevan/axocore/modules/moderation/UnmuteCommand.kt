/*
 * Handles /unmute by resolving the target from the first argument and replying not-muted when the
 * service reports no mute. Otherwise it lifts the mute under the sender's name and notifies the
 * sender and, if online, the target.
 */
package org.bralevan.axocore.modules.moderation

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext

class UnmuteCommand(private val service: ModerationService) : BaseCommand(
    name = "unmute",
    permission = "axocore.moderation.unmute",
    description = "Quita el silencio a un jugador",
    usage = "/unmute <jugador>",
    aliases = listOf("unsilence")
) {
    override fun execute(context: CommandContext) {
        // A null target ends the command here.
        val target = context.findTarget(0, usage) ?: return
        val name = Placeholder.unparsed("player", target.name ?: context.args[0])
        // Only the first component of isMuted's result decides whether the player counts as muted.
        if (!service.isMuted(target.uniqueId).first) {
            context.sendLang("moderation.unmute.not-muted", name)
            return
        }
        service.unmute(target.uniqueId, context.sender.name)
        context.sendLang("moderation.unmute.success", name)
        // player is null for an offline target, so only an online target is told.
        target.player?.let { context.sendLangTo(it, "moderation.unmute.target-unmuted", name) }
    }
}
