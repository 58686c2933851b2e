package org.bralevan.axocore.modules.moderation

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
)
