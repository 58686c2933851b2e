package org.bralevan.axocore.modules.home

import java.util.UUID

/**
 * Modelo de datos para un hogar (Home).
 */
data class Home(
    val uuid: UUID,
    val name: String,
    val world: String,
    val x: Double,
    val y: Double,
    val z: Double,
    val yaw: Float,
    val pitch: Float,
    val createdAt: Long = System.currentTimeMillis(),
    var icon: String? = null
)
