/*
 * Removes every entity of one category from the sender's current world and reports how many were
 * removed.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.entity.Animals
import org.bukkit.entity.Item
import org.bukkit.entity.Monster

class KillallCommand : BaseCommand(
    name        = "killall",
    permission  = "axocore.admin.killall",
    description = "Elimina entidades (monsters, animals, items) del mundo"
) {
    override fun execute(context: CommandContext) = context.requirePlayer { player ->
        val filterType = context.getArgOrNull(0)?.lowercase() ?: "monsters"
        val world = player.world
        var count = 0

        world.entities.forEach { entity ->
            val shouldKill = when (filterType) {
                "monsters", "mobs" -> entity is Monster
                "animals"          -> entity is Animals
                "items", "drops"   -> entity is Item
                else               -> false
            }

            // The count rises only for removed entities, so three zombies and one cow under
            // "monsters" gives 3.
            if (shouldKill) {
                entity.remove()
                count++
            }
        }

        context.send("<green>Se han eliminado <gold>$count</gold> entidades de tipo '<yellow>$filterType</yellow>'.</green>")
    }
}
