package org.bralevan.axocore.core.menu

import net.kyori.adventure.text.Component
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.event.inventory.ClickType
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack

class Menu(val title: Component, val size: Int) {

    private val slots = mutableMapOf<Int, MenuItem>()
    var cancelClicks: Boolean = true
    /** Se llama con el inventario del menú cuando el jugador lo cierra. */
    var onClose: ((Inventory) -> Unit)? = null
        private set
    /** Con [cancelClicks] en false, los slots del menú que el jugador puede cambiar; null, todos. */
    private var openSlots: Set<Int>? = null

    fun setItem(slot: Int, item: MenuItem) {
        // Out-of-range slots are silently dropped, so open never passes an invalid index to the
        // inventory.
        if (slot !in 0 until size) return
        slots[slot] = item
    }

    fun setItem(slot: Int, itemStack: ItemStack, onClick: ((Player, ClickType) -> Unit)? = null) {
        setItem(slot, MenuItem(itemStack, onClick))
    }

    fun getItem(slot: Int): MenuItem? = slots[slot]

    /**
     * Si se cancela un clic: todos con [cancelClicks]; si no, en un menú que escribe de vuelta, los
     * de los slots de decoración y el doble clic, que también la recogería.
     */
    fun cancels(rawSlot: Int, click: ClickType): Boolean {
        val open = openSlots ?: return cancelClicks
        return cancelClicks || click == ClickType.DOUBLE_CLICK || (rawSlot in 0 until size && rawSlot !in open)
    }

    /**
     * Al cerrar, cada slot del menú que cambió desde que se abrió pasa a [target]; [targetSlots] va
     * del slot del menú al de [target]. Los slots sin tocar no se escriben.
     */
    fun writeBackOnClose(target: Inventory, targetSlots: Map<Int, Int>) {
        openSlots = targetSlots.keys
        onClose = { inv ->
            targetSlots.forEach { (menuSlot, slot) ->
                if (menuSlot < inv.size && inv.getItem(menuSlot) != getItem(menuSlot)?.item) target.setItem(slot, inv.getItem(menuSlot))
            }
        }
    }

    /**
     * Each call builds a fresh inventory, so changes to slots after opening do not show in an
     * already open view.
     */
    fun open(player: Player) {
        val holder = MenuHolder(this)
        val inv = Bukkit.createInventory(holder, size, title)
        holder.bindInventory(inv)
        for ((slot, item) in slots) {
            inv.setItem(slot, item.item)
        }
        player.openInventory(inv)
    }
}
