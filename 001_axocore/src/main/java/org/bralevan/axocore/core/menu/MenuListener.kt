package org.bralevan.axocore.core.menu

import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.event.inventory.InventoryDragEvent

/**
 * Listener genérico de los menús del plugin: entrega cada clic al [MenuItem] del slot.
 */
class MenuListener : Listener {

    @EventHandler
    fun onClick(event: InventoryClickEvent) {
        val holder = event.view.topInventory.holder as? MenuHolder ?: return
        val menu = holder.menu
        if (menu.cancels(event.rawSlot, event.click)) {
            event.isCancelled = true
        }
        val player = event.whoClicked as? Player ?: return
        // Solo los slots del menú (la parte superior) tienen acciones.
        if (event.rawSlot in 0 until menu.size) {
            menu.getItem(event.rawSlot)?.onClick?.invoke(player, event.click)
        }
    }

    @EventHandler
    fun onDrag(event: InventoryDragEvent) {
        val holder = event.view.topInventory.holder as? MenuHolder ?: return
        // Arrastrar sobre los slots del menú se cancela, como un clic.
        if (event.rawSlots.any { it < holder.menu.size }) {
            event.isCancelled = true
        }
    }

    @EventHandler
    fun onClose(event: InventoryCloseEvent) {
        val holder = event.inventory.holder as? MenuHolder ?: return
        holder.menu.onClose?.invoke(event.inventory)
    }
}
