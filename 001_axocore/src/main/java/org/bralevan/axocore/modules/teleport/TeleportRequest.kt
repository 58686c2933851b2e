package org.bralevan.axocore.modules.teleport

import java.util.UUID

/**
 * Solicitud de TPA. `isHere` indica /tpahere (el destinatario va hacia quien la envía).
 * Caduca a los 60 segundos de crearse.
 */
data class TeleportRequest(
    val requester: UUID,
    val target: UUID,
    val isHere: Boolean,
    val createdAt: Long = System.currentTimeMillis()
) {
    fun isExpired(): Boolean = System.currentTimeMillis() - createdAt >= EXPIRY_MILLIS

    companion object {
        /** Vigencia de una solicitud en milisegundos. */
        const val EXPIRY_MILLIS = 60_000L
    }
}
