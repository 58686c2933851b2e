/*
 * Collects slot items and the click setting, then build turns them into a Menu. The menu size is
 * rows clamped to 1..6 times 9, so rows 8 gives 54 slots.
 */
package org.bralevan.axocore.core.menu

import net.kyori.adventure.text.Component
import org.bukkit.entity.Player
import org.bukkit.event.inventory.ClickType
import org.bukkit.inventory.ItemStack

class MenuBuilder(
    var title: Component,
    var rows: Int = 3
) {
    private val items = mutableMapOf<Int, MenuItem>()
    var cancelClicks: Boolean = true

    fun slot(index: Int, item: ItemStack, onClick: ((Player, ClickType) -> Unit)? = null) {
        items[index] = MenuItem(item, onClick)
    }

    fun build(): Menu {
        val size = rows.coerceIn(1, 6) * 9
        val menu = Menu(title, size)
        menu.cancelClicks = cancelClicks
        for ((slot, item) in items) {
            // Menu.setItem silently drops slots outside 0 until size.
            menu.setItem(slot, item)
        }
        return menu
    }
}
