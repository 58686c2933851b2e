/*
 * Swaps the item in the sender's main hand with their current helmet, so any held item can be worn
 * on the head; the sender must be a player.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.Material

class HatCommand : BaseCommand(
    name        = "hat",
    permission  = "axocore.utility.hat",
    description = "Ponte el ítem de tu mano en la cabeza como sombrero"
) {
    override fun execute(context: CommandContext) = context.requirePlayer { player ->
        val handItem = player.inventory.itemInMainHand
        
        // An empty main hand reads as AIR, so nothing is moved.
        if (handItem.type == Material.AIR) {
            context.send("<red>Debes sostener un ítem en tu mano principal.</red>")
            return@requirePlayer
        }

        // The old helmet is read before its slot is overwritten, then handed back to the main
        // hand.
        val helmet = player.inventory.helmet
        player.inventory.helmet = handItem.clone()
        player.inventory.itemInMainHand = helmet
        
        context.send("<#86EFAC>¡Te has colocado el objeto en la cabeza como sombrero!</#86EFAC>")
    }
}
