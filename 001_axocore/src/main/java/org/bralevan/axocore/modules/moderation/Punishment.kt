package org.bralevan.axocore.modules.moderation

import java.util.UUID

/**
 * Sanción guardada en `axocore_punishments`. Las fechas van en milisegundos;
 * `expiresAt = 0` significa permanente.
 */
data class Punishment(
    val id: Int = 0,
    val targetUuid: UUID,
    val targetName: String,
    val staffUuid: UUID?,
    val staffName: String,
    val type: PunishmentType,
    val reason: String,
    val createdAt: Long = System.currentTimeMillis(),
    val expiresAt: Long,
    val active: Boolean = true
) {
    fun isExpired(): Boolean = expiresAt > 0 && System.currentTimeMillis() >= expiresAt
}
