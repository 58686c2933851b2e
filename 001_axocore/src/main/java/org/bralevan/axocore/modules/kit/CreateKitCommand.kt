/*
 * Handles an admin command that turns the sender's filled inventory slots into a new kit through
 * KitService, with optional cooldown and cost arguments, and reports success or failure in chat.
 */
package org.bralevan.axocore.modules.kit

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.Material

/**
 * /createkit <nombre> [cooldown_segundos] [costo]
 */
class CreateKitCommand(
    private val service: KitService,
) : BaseCommand(
    name        = "createkit",
    permission  = "axocore.admin.kit",
    description = "Crea un nuevo kit con los ítems de tu inventario",
) {

    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val name     = context.getArgOrNull(0) ?: run {
                context.send("<red>Uso: /createkit <nombre> [cooldown_segundos] [costo]</red>")
                return@requirePlayer
            }
            // When the second argument is missing, or getLongOrNull gives null for it, the
            // cooldown is 3600 seconds. A missing cost gives 0.0, so /createkit starter yields
            // 3600 and 0.0.
            val cooldown = context.getLongOrNull(1) ?: 3600L
            val cost     = context.getDoubleOrNull(2) ?: 0.0

            // Null slots and AIR stacks are dropped, so items.size counts only filled slots.
            val items = player.inventory.contents
                .filterNotNull()
                .filter { it.type != Material.AIR }

            if (items.isEmpty()) {
                context.send("<red>Tu inventario está vacío. No puedes crear un kit sin ítems.</red>")
                return@requirePlayer
            }

            val ok = service.createKit(name, items, cooldown, cost)
            if (ok) {
                context.send("<green>¡Kit '<gold>$name</gold>' creado con éxito con <gold>${items.size}</gold> ítems!</green>")
            } else {
                context.send("<red>Ocurrió un error al crear el archivo del kit.</red>")
            }
        }
    }
}
