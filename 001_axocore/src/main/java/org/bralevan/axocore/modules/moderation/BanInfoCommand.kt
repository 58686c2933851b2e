/*
 * Shows a player's active ban, online or cached offline, with staff, reason and remaining time
 * from punishmentPlaceholders. No bypass node is passed to findTarget, so any found player can be
 * inspected.
 */
package org.bralevan.axocore.modules.moderation

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bralevan.axocore.core.config.LanguageManager

class BanInfoCommand(private val service: ModerationService, private val lang: LanguageManager) : BaseCommand(
    name = "baninfo",
    permission = "axocore.moderation.baninfo",
    description = "Muestra el ban de un jugador",
    usage = "/baninfo <jugador>",
    aliases = listOf("checkban")
) {
    override fun execute(context: CommandContext) {
        val target = context.findTarget(0, usage) ?: return
        val name = target.name ?: context.args[0]
        // The second element of the pair is the ban record, and null means there is no active ban.
        val ban = service.isBanned(target.uniqueId).second ?: run {
            context.sendLang("moderation.baninfo.not-banned", Placeholder.unparsed("player", name))
            return
        }
        // An expiresAt of 0 makes the duration placeholder show the permanent text.
        context.sendLang("moderation.baninfo.info", *punishmentPlaceholders(lang, name, ban.staffName, ban.reason, ban.expiresAt))
    }
}
