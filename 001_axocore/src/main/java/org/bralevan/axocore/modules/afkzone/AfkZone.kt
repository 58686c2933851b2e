package org.bralevan.axocore.modules.afkzone

import org.bukkit.Bukkit
import org.bukkit.Location

/**
 * Zona AFK: un cubo de bloques (límites incluidos) en un mundo, que paga `rewardMoney` cada
 * `rewardIntervalSeconds` segundos.
 */
data class AfkZone(
    val name: String,
    val world: String,
    val minX: Double,
    val minY: Double,
    val minZ: Double,
    val maxX: Double,
    val maxY: Double,
    val maxZ: Double,
    val rewardMoney: Double,
    val rewardIntervalSeconds: Int
) {
    fun contains(loc: Location): Boolean {
        if (loc.world?.name != world) return false
        return loc.blockX >= minX && loc.blockX <= maxX &&
            loc.blockY >= minY && loc.blockY <= maxY &&
            loc.blockZ >= minZ && loc.blockZ <= maxZ
    }

    /** Centro de la zona, o null si su mundo no está cargado. */
    fun getCenter(): Location? {
        val w = Bukkit.getWorld(world) ?: return null
        return Location(w, (minX + maxX) / 2.0 + 0.5, (minY + maxY) / 2.0 + 0.5, (minZ + maxZ) / 2.0 + 0.5)
    }

    companion object {
        /** Crea la zona a partir de dos esquinas del mismo mundo, en coordenadas de bloque. */
        fun fromPoints(name: String, p1: Location, p2: Location, rewardMoney: Double, interval: Int): AfkZone =
            AfkZone(
                name = name,
                world = p1.world.name,
                minX = minOf(p1.blockX, p2.blockX).toDouble(),
                minY = minOf(p1.blockY, p2.blockY).toDouble(),
                minZ = minOf(p1.blockZ, p2.blockZ).toDouble(),
                maxX = maxOf(p1.blockX, p2.blockX).toDouble(),
                maxY = maxOf(p1.blockY, p2.blockY).toDouble(),
                maxZ = maxOf(p1.blockZ, p2.blockZ).toDouble(),
                rewardMoney = rewardMoney,
                rewardIntervalSeconds = interval
            )
    }
}
