/*
 * Holds an immutable kit definition: an id, a name, an optional permission, a cooldown in seconds,
 * a cost, a one-time flag, and separate item and armor stack lists.
 */
package org.bralevan.axocore.modules.kit

import org.bukkit.inventory.ItemStack

data class Kit(
    val id:              String,
    val name:            String,
    val permission:      String?       = null,
    val cooldownSeconds: Long          = 0L,
    val cost:            Double        = 0.0,
    val oneTime:         Boolean       = false,
    val items:           List<ItemStack> = emptyList(),
    val armor:           List<ItemStack> = emptyList(),
)
