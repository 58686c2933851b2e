/*
 * Pairs a displayed item with an optional click handler that receives the player and the click
 * type.
 */
package org.bralevan.axocore.core.menu

import org.bukkit.entity.Player
import org.bukkit.event.inventory.ClickType
import org.bukkit.inventory.ItemStack

data class MenuItem(
    val item: ItemStack,
    val onClick: ((Player, ClickType) -> Unit)? = null
)
