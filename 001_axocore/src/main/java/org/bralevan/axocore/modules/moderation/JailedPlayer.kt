package org.bralevan.axocore.modules.moderation

import java.util.UUID
import org.bukkit.Location

/**
 * Jugador encarcelado, guardado en `axocore_jailed_players`. Las fechas van en milisegundos;
 * `expiresAt = 0` significa permanente. `previousLocation` es donde estaba antes de entrar
 * (null si su mundo no está cargado).
 */
data class JailedPlayer(
    val uuid: UUID,
    val jailName: String,
    val staffName: String,
    val reason: String,
    val jailedAt: Long,
    val expiresAt: Long,
    val previousLocation: Location?
) {
    fun isExpired(): Boolean = expiresAt > 0 && System.currentTimeMillis() >= expiresAt
}
