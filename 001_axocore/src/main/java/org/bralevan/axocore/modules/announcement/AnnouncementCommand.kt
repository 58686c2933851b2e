/*
 * Handles /announcement (alias /announcements). It checks an option and an announcement key before
 * calling AnnouncementService. trigger broadcasts now, while enable and disable set whether the
 * announcement is active.
 */
package org.bralevan.axocore.modules.announcement

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext

class AnnouncementCommand(
    private val service: AnnouncementService,
) : BaseCommand(
    name = "announcement",
    permission = "axocore.utility.announcement",
    description = "Lanza, activa o desactiva un anuncio",
    usage = "/announcement <opcion> <clave>",
    aliases = listOf("announcements"),
) {
    /** trigger envía el anuncio ya (los argumentos siguientes llenan `<args>`); enable y disable lo guardan. */
    override fun execute(context: CommandContext) {
        val option = context.getArgOrNull(0)?.lowercase()
        val key = context.getArgOrNull(1)
        // Only the option is lowercased; the key goes to the service exactly as typed. A missing
        // option is null, so it also falls to the usage message.
        if (key == null || option !in listOf("trigger", "enable", "disable")) {
            context.sendLang("announcement.usage")
            return
        }
        val broadcast = Placeholder.unparsed("broadcast", key)
        // The key is checked before any option runs, so an unknown key never reaches broadcast or
        // setEnabled.
        if (!service.exists(key)) {
            context.sendLang("announcement.unknown", broadcast)
            return
        }
        when (option) {
            "trigger" -> {
                // For example, "/announcement trigger vote 2x rewards" passes "2x rewards". With
                // no extra words, an empty string is passed.
                service.broadcast(key, context.args.drop(2).joinToString(" "))
                context.sendLang("announcement.triggered", broadcast)
            }
            "enable" -> {
                service.setEnabled(key, true)
                context.sendLang("announcement.enabled", broadcast)
            }
            else -> {
                // Only "disable" can reach this point, because the earlier check allows just three
                // options.
                service.setEnabled(key, false)
                context.sendLang("announcement.disabled", broadcast)
            }
        }
    }
}
