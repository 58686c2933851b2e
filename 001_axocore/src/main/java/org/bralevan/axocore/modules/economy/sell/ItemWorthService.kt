package org.bralevan.axocore.modules.economy.sell

import org.bralevan.axocore.core.config.ConfigManager
import org.bukkit.Material
import org.bukkit.inventory.ItemStack

/**
 * Precios de venta por unidad, leídos de `economy/prices.yml` (`prices.<MATERIAL>: precio`).
 * Un precio de 0 significa que el objeto no se puede vender.
 */
class ItemWorthService(private val configManager: ConfigManager) {

    fun getUnitPrice(material: Material): Double =
        configManager.get("economy/prices.yml").getDouble("prices.${material.name}", 0.0)

    fun getWorth(item: ItemStack): Double = getUnitPrice(item.type) * item.amount

    fun getWorth(items: List<ItemStack>): Double = items.sumOf { getWorth(it) }
}
