/*
 * Permanently mutes a player, online or cached offline. It refuses an online target holding the
 * mute bypass permission and anyone already muted, temporarily or not. The remaining arguments
 * form the reason. An online target is told directly, with the same placeholders as the sender.
 */
package org.bralevan.axocore.modules.moderation

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bralevan.axocore.core.config.LanguageManager

class MuteCommand(private val service: ModerationService, private val lang: LanguageManager) : BaseCommand(
    name = "mute",
    permission = "axocore.moderation.mute",
    description = "Silencia permanentemente a un jugador",
    usage = "/mute <jugador> [razón]",
    aliases = listOf("silence")
) {
    override fun execute(context: CommandContext) {
        val target = context.findTarget(0, usage, "axocore.moderation.bypass.mute") ?: return
        val name = target.name ?: context.args[0]
        if (service.isMuted(target.uniqueId).first) {
            context.sendLang("moderation.mute.already-muted", Placeholder.unparsed("player", name))
            return
        }
        val reason = reasonFrom(lang, context.args, 1)
        service.mute(target.uniqueId, name, context.player?.uniqueId, context.sender.name, reason)
        // An expiry of 0 makes the duration placeholder show the permanent text.
        val placeholders = punishmentPlaceholders(lang, name, context.sender.name, reason, 0L)
        context.sendLang("moderation.mute.success", *placeholders)
        // Offline targets get no notice here, and ModerationListener tells them when they try to
        // chat.
        target.player?.let { context.sendLangTo(it, "moderation.mute.target-muted", *placeholders) }
    }
}
