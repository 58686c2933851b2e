/*
 * Routes /jail by its first argument. "create", "delete"/"remove" and "list" manage stored jails,
 * each behind its own extra permission node. Anything else is taken as a player name to jail.
 * Jailing needs the target online, an existing jail and no current jail record. It then reads an
 * optional time and a reason, stores the sentence through ModerationService and notifies both the
 * sender and the target.
 */
package org.bralevan.axocore.modules.moderation

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bralevan.axocore.core.config.LanguageManager

/**
 * `/jail <jugador> <cárcel> [tiempo] [razón]` y las subórdenes `create`, `delete` y `list`.
 */
class JailCommand(private val service: ModerationService, private val lang: LanguageManager) : BaseCommand(
    name = "jail",
    permission = "axocore.moderation.jail",
    description = "Encarcela a un jugador o gestiona las cárceles",
    usage = "/jail <jugador> <cárcel> [tiempo] [razón]"
) {
    override fun execute(context: CommandContext) {
        // The match ignores case, and the subcommand words are tested before names, so a player
        // named "list" or "create" reaches that subcommand instead.
        when (context.getArgOrNull(0)?.lowercase()) {
            null -> context.sendLang("moderation.usage", Placeholder.unparsed("usage", usage))
            "create" -> create(context)
            "delete", "remove" -> delete(context)
            "list" -> list(context)
            else -> jail(context)
        }
    }

    /**
     * Checks a node on top of the command's base permission. On failure it sends the generic
     * no-permission message and returns false, so the caller stops.
     */
    private fun allowed(context: CommandContext, node: String): Boolean {
        if (context.sender.hasPermission(node)) return true
        context.sendLang("command.no-permission")
        return false
    }

    private fun create(context: CommandContext) {
        if (!allowed(context, "axocore.moderation.jail.create")) return
        // Needs a player sender because the jail is saved at the sender's own position, including
        // yaw and pitch, with the world kept by name.
        context.requirePlayer { player ->
            val name = context.getArgOrNull(1) ?: run {
                context.sendLang("moderation.usage", Placeholder.unparsed("usage", "/jail create <nombre>"))
                return@requirePlayer
            }
            val loc = player.location
            service.createJail(Jail(name, loc.world.name, loc.x, loc.y, loc.z, loc.yaw, loc.pitch))
            context.sendLang("moderation.jail.created", Placeholder.unparsed("jail", name))
        }
    }

    private fun delete(context: CommandContext) {
        if (!allowed(context, "axocore.moderation.jail.delete")) return
        val name = context.getArgOrNull(1) ?: run {
            context.sendLang("moderation.usage", Placeholder.unparsed("usage", "/jail delete <nombre>"))
            return
        }
        // deleteJail's boolean picks the message: true for removed, false for no jail of that
        // name.
        val key = if (service.deleteJail(name)) "moderation.jail.deleted" else "moderation.jail.not-found"
        context.sendLang(key, Placeholder.unparsed("jail", name))
    }

    private fun list(context: CommandContext) {
        if (!allowed(context, "axocore.moderation.jail.list")) return
        // The list shows the count and the comma-joined names, for example count 2 and "yard,
        // tower".
        val jails = service.getJails()
        if (jails.isEmpty()) {
            context.sendLang("moderation.jail.list-empty")
            return
        }
        context.sendLang(
            "moderation.jail.list",
            Placeholder.unparsed("count", jails.size.toString()),
            Placeholder.unparsed("jails", jails.joinToString(", ") { it.name })
        )
    }

    private fun jail(context: CommandContext) {
        val target = context.findTarget(0, usage, "axocore.moderation.bypass.jail") ?: return
        val name = target.name ?: context.args[0]
        // El jugador se lleva a la cárcel en el acto, así que debe estar conectado
        val player = target.player ?: run {
            context.sendLang("command.player-not-found", Placeholder.unparsed("target", name))
            return
        }
        val jailName = context.getArgOrNull(1) ?: run {
            context.sendLang("moderation.usage", Placeholder.unparsed("usage", usage))
            return
        }
        // The jail is looked up before the already-jailed check, so a wrong jail name is reported
        // even for someone already jailed.
        val jail = service.getJail(jailName) ?: run {
            context.sendLang("moderation.jail.not-found", Placeholder.unparsed("jail", jailName))
            return
        }
        if (service.isJailed(player.uniqueId)) {
            context.sendLang("moderation.jail.already-jailed", Placeholder.unparsed("player", name))
            return
        }
        // El tercer argumento es el tiempo solo si se entiende como tal; si no, empieza el motivo
        val seconds = context.getArgOrNull(2)?.let { parseDuration(it) }?.takeIf { it > 0 } ?: 0L
        // For "/jail Steve yard 10m griefing" the time is 600 seconds and the reason starts at
        // index 3. For "/jail Steve yard griefing" the time does not parse, becomes 0, and the
        // reason starts at index 2. "0s" parses to 0 and is dropped by takeIf, so it becomes the
        // first word of the reason.
        val reason = reasonFrom(lang, context.args, if (seconds > 0) 3 else 2)
        // A false result is reported with the same not-found message as a missing jail.
        if (!service.jailPlayer(player, jail.name, context.sender.name, reason, seconds)) {
            context.sendLang("moderation.jail.not-found", Placeholder.unparsed("jail", jailName))
            return
        }
        // The expiry is recomputed here, for the messages only, in milliseconds: 600 seconds gives
        // now + 600000. Zero keeps the permanent text.
        val expiresAt = if (seconds > 0) System.currentTimeMillis() + seconds * 1000 else 0L
        val placeholders = punishmentPlaceholders(lang, name, context.sender.name, reason, expiresAt) +
            Placeholder.unparsed("jail", jail.name)
        // The prefix picks the tempjail or jail keys for both the sender's success message and the
        // target's notice.
        val prefix = if (seconds > 0) "moderation.tempjail" else "moderation.jail"
        context.sendLang("$prefix.success", *placeholders)
        context.sendLangTo(player, "$prefix.target-jailed", *placeholders)
    }
}
