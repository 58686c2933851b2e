/*
 * Lifts a player's active ban, passing the sender's name to the service, and reports when there is
 * no ban to lift. No bypass permission is checked.
 */
package org.bralevan.axocore.modules.moderation

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext

class UnbanCommand(private val service: ModerationService) : BaseCommand(
    name = "unban",
    permission = "axocore.moderation.unban",
    description = "Levanta el ban de un jugador",
    usage = "/unban <jugador>",
    aliases = listOf("pardon")
) {
    override fun execute(context: CommandContext) {
        val target = context.findTarget(0, usage) ?: return
        // One name placeholder serves both the not-banned and the success message.
        val name = Placeholder.unparsed("player", target.name ?: context.args[0])
        if (!service.isBanned(target.uniqueId).first) {
            context.sendLang("moderation.unban.not-banned", name)
            return
        }
        service.unban(target.uniqueId, context.sender.name)
        context.sendLang("moderation.unban.success", name)
    }
}
