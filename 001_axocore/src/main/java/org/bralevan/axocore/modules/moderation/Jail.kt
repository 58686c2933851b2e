package org.bralevan.axocore.modules.moderation

import org.bukkit.Bukkit
import org.bukkit.Location

/**
 * Cárcel guardada en `axocore_jails`. El mundo se guarda por nombre.
 */
data class Jail(
    val name: String,
    val world: String,
    val x: Double,
    val y: Double,
    val z: Double,
    val yaw: Float,
    val pitch: Float
) {
    /** La ubicación de la cárcel, o null si su mundo no está cargado. */
    fun location(): Location? = Bukkit.getWorld(world)?.let { Location(it, x, y, z, yaw, pitch) }
}
