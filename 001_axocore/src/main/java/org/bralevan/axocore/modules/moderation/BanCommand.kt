/*
 * Permanently bans the player named by the first argument, online or cached offline. It refuses an
 * online target holding the ban bypass permission and a target that already has an active ban. The
 * remaining arguments form the reason.
 */
package org.bralevan.axocore.modules.moderation

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bralevan.axocore.core.config.LanguageManager

class BanCommand(private val service: ModerationService, private val lang: LanguageManager) : BaseCommand(
    name = "ban",
    permission = "axocore.moderation.ban",
    description = "Banea permanentemente a un jugador",
    usage = "/ban <jugador> [razón]"
) {
    override fun execute(context: CommandContext) {
        val target = context.findTarget(0, usage, "axocore.moderation.bypass.ban") ?: return
        // An offline player's name can be null, so the typed argument stands in for it.
        val name = target.name ?: context.args[0]
        // Only the first element of the pair is used, as "has an active ban", so an existing ban
        // is never replaced.
        if (service.isBanned(target.uniqueId).first) {
            context.sendLang("moderation.ban.already-banned", Placeholder.unparsed("player", name))
            return
        }
        val reason = reasonFrom(lang, context.args, 1)
        // For a non-player sender context.player is null, so no staff UUID is stored but the
        // sender's name still is.
        service.ban(target.uniqueId, name, context.player?.uniqueId, context.sender.name, reason)
        context.sendLang("moderation.ban.success", Placeholder.unparsed("player", name), Placeholder.unparsed("reason", reason))
    }
}
