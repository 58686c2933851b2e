/*
 * Reports a player's current jail record: staff, reason, remaining time and jail name. The player
 * may be online or a cached offline player. A null from getJailInfo means no jail record.
 */
package org.bralevan.axocore.modules.moderation

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bralevan.axocore.core.config.LanguageManager

class JailInfoCommand(private val service: ModerationService, private val lang: LanguageManager) : BaseCommand(
    name = "jailinfo",
    permission = "axocore.moderation.jailinfo",
    description = "Muestra el encarcelamiento de un jugador",
    usage = "/jailinfo <jugador>",
    aliases = listOf("checkjail")
) {
    override fun execute(context: CommandContext) {
        val target = context.findTarget(0, usage) ?: return
        val name = target.name ?: context.args[0]
        val jailed = service.getJailInfo(target.uniqueId) ?: run {
            context.sendLang("moderation.jailinfo.not-jailed", Placeholder.unparsed("player", name))
            return
        }
        // The jail placeholder is appended after the shared punishment placeholders. An expiresAt
        // of 0 shows the permanent text.
        context.sendLang(
            "moderation.jailinfo.info",
            *punishmentPlaceholders(lang, name, jailed.staffName, jailed.reason, jailed.expiresAt),
            Placeholder.unparsed("jail", jailed.jailName)
        )
    }
}
