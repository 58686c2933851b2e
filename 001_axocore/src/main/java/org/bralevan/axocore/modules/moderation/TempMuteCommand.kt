/*
 * Temporarily mutes a player for a required time in s/m/h/d/w form. It refuses online holders of
 * the mute bypass permission and anyone already muted. The sender and an online target get
 * messages built from the same placeholders.
 */
package org.bralevan.axocore.modules.moderation

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bralevan.axocore.core.config.LanguageManager

class TempMuteCommand(private val service: ModerationService, private val lang: LanguageManager) : BaseCommand(
    name = "tempmute",
    permission = "axocore.moderation.tempmute",
    description = "Silencia temporalmente a un jugador",
    usage = "/tempmute <jugador> <tiempo> [razón]",
    aliases = listOf("tmute")
) {
    override fun execute(context: CommandContext) {
        val target = context.findTarget(0, usage, "axocore.moderation.bypass.mute") ?: return
        val name = target.name ?: context.args[0]
        val seconds = context.requireDuration(1, usage) ?: return
        if (service.isMuted(target.uniqueId).first) {
            context.sendLang("moderation.mute.already-muted", Placeholder.unparsed("player", name))
            return
        }
        val reason = reasonFrom(lang, context.args, 2)
        service.mute(target.uniqueId, name, context.player?.uniqueId, context.sender.name, reason, seconds)
        // The expiry for the messages is now plus the time in milliseconds: 600 seconds gives now
        // + 600000. timeLeft then shows it as "10m".
        val placeholders = punishmentPlaceholders(lang, name, context.sender.name, reason,
            System.currentTimeMillis() + seconds * 1000)
        context.sendLang("moderation.tempmute.success", *placeholders)
        // Offline targets get no notice here.
        target.player?.let { context.sendLangTo(it, "moderation.tempmute.target-muted", *placeholders) }
    }
}
