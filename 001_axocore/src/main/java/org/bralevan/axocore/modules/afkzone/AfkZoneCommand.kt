/*
 * Routes /afkzone subcommands to AfkZoneService and hands teleports to TeleportService. Every
 * branch runs inside requirePlayer, so the console cannot use any of them, not even list or
 * delete. Argument 0 picks the action, and argument 1 is the zone name shared by create, delete
 * and tp.
 */
package org.bralevan.axocore.modules.afkzone

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bralevan.axocore.modules.teleport.TeleportService

/**
 * /afkzone [menu]                          → abre el menú de zonas AFK
 * /afkzone pos1|pos2                       → marca una esquina en la posición del jugador
 * /afkzone create <nombre> [dinero] [segundos]
 * /afkzone delete <nombre>
 * /afkzone list
 * /afkzone tp <nombre>                     → teletransporta al centro de la zona
 */
class AfkZoneCommand(
    private val service: AfkZoneService,
    private val teleportService: TeleportService,
) : BaseCommand(
    name        = "afkzone",
    permission  = "axocore.command.afkzone",
    description = "Gestiona las zonas AFK con recompensa",
    usage       = "/afkzone [menu|pos1|pos2|create|delete|list|tp]",
) {

    override fun execute(context: CommandContext) {
        // `return@requirePlayer` leaves this lambda after a usage or not-found message, which ends
        // that branch early.
        context.requirePlayer { player ->
            val name = context.getArgOrNull(1)
            // Matching ignores case, so "LIST" works. With no argument at all, the menu opens.
            when (context.getArgOrNull(0)?.lowercase()) {
                null, "menu" -> service.openMainGui(player)
                "pos1" -> service.setPos1(player, player.location)
                "pos2" -> service.setPos2(player, player.location)

                "create" -> {
                    // For example, "/afkzone create mine abc 30" creates the zone with 15.0 money,
                    // because "abc" does not parse, and 30 seconds.
                    if (name == null) return@requirePlayer context.sendLang("afkzone.commands.usage-create")
                    // Sin dinero o segundos válidos se usan los valores por defecto del servicio.
                    service.createZone(player, name, context.getDoubleOrNull(2) ?: 15.0, context.getIntOrNull(3) ?: 60)
                }

                "delete" -> {
                    if (name == null) return@requirePlayer context.sendLang("afkzone.commands.usage-delete")
                    // The Boolean from deleteZone picks the message. The name is echoed unparsed,
                    // so any markup in it shows as plain text.
                    val key = if (service.deleteZone(name)) "afkzone.commands.zone-deleted" else "afkzone.commands.zone-not-found"
                    context.sendLang(key, Placeholder.unparsed("zone", name))
                }

                "list" -> {
                    val zones = service.getZones()
                    // An empty list sends only the empty message, with no header.
                    if (zones.isEmpty()) return@requirePlayer context.sendLang("afkzone.commands.list-empty")
                    context.sendLang("afkzone.commands.list-header")
                    for (zone in zones) {
                        context.sendLang(
                            "afkzone.commands.list-entry",
                            Placeholder.unparsed("zone", zone.name),
                            Placeholder.unparsed("money", zone.rewardMoney.toString()),
                            Placeholder.unparsed("seconds", zone.rewardIntervalSeconds.toString())
                        )
                    }
                }

                "tp" -> {
                    if (name == null) return@requirePlayer context.sendLang("afkzone.commands.usage-tp")
                    // Una zona cuyo mundo no está cargado no tiene centro: se trata como inexistente.
                    val center = service.getZone(name)?.getCenter()
                        ?: return@requirePlayer context.sendLang("afkzone.commands.zone-not-found", Placeholder.unparsed("zone", name))
                    // The destination is the zone's middle plus 0.5 on each axis. For corners 0
                    // and 9, the x coordinate is 5.0.
                    teleportService.teleport(player, center)
                }

                else -> context.sendLang("afkzone.commands.help")
            }
        }
    }

    override fun tabComplete(context: CommandContext): List<String> {
        // The last argument is the prefix to match. With "/afkzone tp " it is an empty string, so
        // every zone name passes the filter.
        val query = context.args.lastOrNull()?.lowercase() ?: ""
        return when {
            context.args.size == 1 -> listOf("menu", "pos1", "pos2", "create", "delete", "list", "tp")
            // The action check ignores case. Zone names are suggested exactly as stored.
            context.args.size == 2 && context.args[0].lowercase() in listOf("delete", "tp") -> service.getZones().map { it.name }
            else -> emptyList()
        }.filter { it.lowercase().startsWith(query) }
    }
}
