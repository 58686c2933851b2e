package org.bralevan.axocore.core.command

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import org.bukkit.entity.Player

class CooldownHandler {

    // UUID del jugador -> (comando -> timestamp de expiración en ms)
    private val cooldowns = ConcurrentHashMap<UUID, ConcurrentHashMap<String, Long>>()

    /** Retorna true si el comando está en cooldown para el jugador.
     *  Se salta el cooldown con axocore.bypass.cooldown o axocore.bypass.cooldown.<comando>. */
    fun isOnCooldown(player: Player, command: String): Boolean {
        // Either bypass permission skips the lookup, so stored expiries are ignored rather than
        // cleared.
        if (player.hasPermission("axocore.bypass.cooldown") ||
            player.hasPermission("axocore.bypass.cooldown.$command")) return false
        val playerCd = cooldowns[player.uniqueId] ?: return false
        // Commands are keyed lowercase, so "Home" and "home" share one cooldown.
        val expiry = playerCd[command.lowercase()] ?: return false
        // Expired entries stay in the map and simply stop matching here.
        return System.currentTimeMillis() < expiry
    }

    /** Retorna los segundos restantes de cooldown (0 si no hay cooldown activo) */
    fun getRemainingSeconds(player: Player, command: String): Long {
        val playerCd = cooldowns[player.uniqueId] ?: return 0L
        val expiry = playerCd[command.lowercase()] ?: return 0L
        val remaining = expiry - System.currentTimeMillis()
        // Rounds up: 1500 ms left reports 2 seconds, so it never shows 0 while time remains.
        return if (remaining > 0) (remaining + 999) / 1000 else 0L
    }

    /** Inicia el cooldown para el jugador y comando dados */
    fun setCooldown(player: Player, command: String, seconds: Long) {
        // Zero or negative seconds leave any existing expiry unchanged.
        if (seconds <= 0) return
        cooldowns.computeIfAbsent(player.uniqueId) { ConcurrentHashMap() }[command.lowercase()] =
            System.currentTimeMillis() + seconds * 1000L
    }

    /** Limpia el cooldown de un jugador específico para un comando */
    fun clearCooldown(uuid: UUID, command: String) {
        cooldowns[uuid]?.remove(command.lowercase())
    }
}
