/*
 * Shows a player's active mute, online or cached offline, with staff, reason and remaining time.
 */
package org.bralevan.axocore.modules.moderation

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bralevan.axocore.core.config.LanguageManager

class MuteInfoCommand(private val service: ModerationService, private val lang: LanguageManager) : BaseCommand(
    name = "muteinfo",
    permission = "axocore.moderation.muteinfo",
    description = "Muestra el silencio de un jugador",
    usage = "/muteinfo <jugador>",
    aliases = listOf("checkmute")
) {
    override fun execute(context: CommandContext) {
        val target = context.findTarget(0, usage) ?: return
        val name = target.name ?: context.args[0]
        // The second element of the pair is the mute record, and null means there is no active
        // mute.
        val mute = service.isMuted(target.uniqueId).second ?: run {
            context.sendLang("moderation.muteinfo.not-muted", Placeholder.unparsed("player", name))
            return
        }
        // A permanent mute shows the permanent text. Otherwise the time left rounds up to whole
        // seconds, so 1500 ms left gives (1500 + 999) / 1000 = 2, shown as "2s".
        context.sendLang("moderation.muteinfo.info", *punishmentPlaceholders(lang, name, mute.staffName, mute.reason, mute.expiresAt))
    }
}
