package org.bralevan.axocore.modules.economy.sell

import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

/**
 * Marca el inventario del menú de venta; se enlaza con [bind] justo después de crearlo.
 */
class SellHolder : InventoryHolder {
    private var inv: Inventory? = null

    override fun getInventory(): Inventory = inv!!

    fun bind(inv: Inventory) {
        this.inv = inv
    }
}
