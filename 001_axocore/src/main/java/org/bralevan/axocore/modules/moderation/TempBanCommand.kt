/*
 * Temporarily bans a player for a time given as the second argument in s/m/h/d/w form, such as
 * "1d2h". The checks run in order: target lookup with the ban bypass, then the time, then an
 * active ban. So a bad time is reported even when the player is already banned.
 */
package org.bralevan.axocore.modules.moderation

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bralevan.axocore.core.config.LanguageManager

class TempBanCommand(private val service: ModerationService, private val lang: LanguageManager) : BaseCommand(
    name = "tempban",
    permission = "axocore.moderation.tempban",
    description = "Banea temporalmente a un jugador",
    usage = "/tempban <jugador> <tiempo> [razón]",
    aliases = listOf("tban")
) {
    override fun execute(context: CommandContext) {
        val target = context.findTarget(0, usage, "axocore.moderation.bypass.ban") ?: return
        val name = target.name ?: context.args[0]
        // A missing argument shows the usage. An unparsable or zero time, such as "5x" or "0m",
        // shows the invalid-time message.
        val seconds = context.requireDuration(1, usage) ?: return
        if (service.isBanned(target.uniqueId).first) {
            context.sendLang("moderation.ban.already-banned", Placeholder.unparsed("player", name))
            return
        }
        val reason = reasonFrom(lang, context.args, 2)
        // The message shows the requested length, not the time left: "1d2h" is 93600 seconds,
        // shown as "1d 2h".
        service.ban(target.uniqueId, name, context.player?.uniqueId, context.sender.name, reason, seconds)
        context.sendLang(
            "moderation.tempban.success",
            Placeholder.unparsed("player", name),
            Placeholder.unparsed("reason", reason),
            Placeholder.unparsed("duration", formatDuration(seconds))
        )
    }
}
