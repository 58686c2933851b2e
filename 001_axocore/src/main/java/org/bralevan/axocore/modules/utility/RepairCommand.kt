/*
 * Repairs damaged items: with "all" and the extra repair.all permission it repairs every inventory
 * slot, and otherwise only the main-hand item. Both paths go through repairItem, which reports
 * success only when it actually cleared damage, so the count and the messages reflect real
 * changes.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.Material
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.Damageable

class RepairCommand : BaseCommand(
    name = "repair",
    permission = "axocore.utility.repair",
    aliases = listOf("fix"),
    description = "Repara el ítem en tu mano o todo tu inventario"
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val mode = context.getArgOrNull(0)?.lowercase()
            
            // Without the repair.all permission, "/repair all" falls through to the main-hand
            // repair instead of being refused.
            if (mode == "all" && player.hasPermission("axocore.utility.repair.all")) {
                var repaired = 0
                for (item in player.inventory.contents) {
                    // Empty slots come back as null and are skipped.
                    if (repairItem(item ?: continue)) repaired++
                }
                context.send("<green>Se han reparado <gold>$repaired</gold> ítems de tu inventario.</green>")
            } else {
                val item = player.inventory.itemInMainHand
                if (item.type == Material.AIR || !repairItem(item)) {
                    context.send("<red>El ítem en tu mano no puede ser reparado o ya está como nuevo.</red>")
                    return@requirePlayer
                }
                context.send("<green>¡Ítem reparado con éxito!</green>")
            }
        }
    }

    private fun repairItem(item: ItemStack): Boolean {
        val meta = item.itemMeta
        if (meta is Damageable && meta.hasDamage()) {
            meta.damage = 0
            // Writing the meta back onto the stack is what applies damage = 0 to the item.
            item.itemMeta = meta
            return true
        }
        return false
    }
}
