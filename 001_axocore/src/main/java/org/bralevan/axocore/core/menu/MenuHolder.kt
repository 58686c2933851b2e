/*
 * Links an opened inventory back to its Menu. bindInventory must be called before getInventory,
 * which otherwise throws.
 */
package org.bralevan.axocore.core.menu

import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

class MenuHolder(val menu: Menu) : InventoryHolder {
    private var inv: Inventory? = null

    override fun getInventory(): Inventory = inv!!

    fun bindInventory(inventory: Inventory) {
        inv = inventory
    }
}
