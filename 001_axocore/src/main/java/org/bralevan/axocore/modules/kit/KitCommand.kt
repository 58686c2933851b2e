/*
 * Routes the player-only /kit command to KitService. With no argument it opens the kit selector;
 * with preview or ver plus a name it opens a preview of that kit; with any other first argument it
 * claims the named kit. Unknown names are reported in chat before any service call that needs a
 * Kit, and completions mirror these paths.
 */
package org.bralevan.axocore.modules.kit

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

/**
 * /kit              → abre el menú de kits
 * /kit <nombre>     → reclama el kit directamente
 * /kit preview <nombre> → previsualiza los items del kit
 */
class KitCommand(
    private val service: KitService,
) : BaseCommand(
    name        = "kit",
    permission  = "axocore.kit.use",
    permissionDefault = PermissionDefault.TRUE,
    description = "Abre el selector de kits, previsualiza o reclama uno directamente",
    aliases     = listOf("kits")
) {

    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val firstArg = context.getArgOrNull(0)

            // The preview check comes before the claim branch, so /kit ver or /kit preview always
            // means preview, even if a kit has that name.
            when {
                // /kit → abre el menú
                firstArg == null -> {
                    service.openKitSelector(player)
                }

                // /kit preview <nombre>
                firstArg.equals("preview", ignoreCase = true) || firstArg.equals("ver", ignoreCase = true) -> {
                    val name = context.getArgOrNull(1)
                    if (name == null) {
                        context.send("<red>Uso: /kit preview <nombre></red>")
                        return@requirePlayer
                    }
                    val kit = service.getKit(name)
                    if (kit == null) {
                        context.send("<red>El kit '<gold>$name</gold>' no existe.</red>")
                        return@requirePlayer
                    }
                    service.openKitPreview(player, kit)
                }

                // /kit <nombre> → claim directo
                else -> {
                    val kit = service.getKit(firstArg)
                    if (kit == null) {
                        context.send("<red>El kit '<gold>$firstArg</gold>' no existe.</red>")
                        return@requirePlayer
                    }
                    service.claimKit(player, kit)
                }
            }
        }
    }

    override fun tabComplete(context: CommandContext): List<String> {
        return when {
            context.args.size == 1 -> {
                // Only preview is offered, not ver, so /kit p suggests preview plus any kit id
                // starting with p.
                val query = context.args[0].lowercase()
                (listOf("preview") + service.getKitIds())
                    .filter { it.startsWith(query) }
            }
            // Second-argument completion only follows preview, matched case-insensitively, so /kit
            // ver gets no suggestions.
            context.args.size == 2 && context.args[0].equals("preview", ignoreCase = true) -> {
                val query = context.args[1].lowercase()
                service.getKitIds().filter { it.startsWith(query) }
            }
            else -> emptyList()
        }
    }
}
