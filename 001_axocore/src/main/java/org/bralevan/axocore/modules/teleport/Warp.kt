/*
 * Holds a saved warp point: world name, coordinates, facing, plus optional permission and icon
 * material.
 */
package org.bralevan.axocore.modules.teleport

data class Warp(
    val name: String,
    val world: String,
    val x: Double,
    val y: Double,
    val z: Double,
    val yaw: Float,
    val pitch: Float,
    val permission: String? = null,
    val iconMaterial: String? = null
)
