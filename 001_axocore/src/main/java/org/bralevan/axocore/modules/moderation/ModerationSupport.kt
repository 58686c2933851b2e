package org.bralevan.axocore.modules.moderation

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import org.bralevan.axocore.core.command.CommandContext
import org.bralevan.axocore.core.config.LanguageManager
import org.bukkit.Bukkit
import org.bukkit.OfflinePlayer

private val DURATION_PART = Regex("(\\d+)([smhdw])")
private val UNIT_SECONDS = mapOf("s" to 1L, "m" to 60L, "h" to 3600L, "d" to 86400L, "w" to 604800L)

/** Convierte un tiempo como `30s`, `10m`, `1d2h` o `1w` en segundos; null si no se entiende. */
fun parseDuration(input: String): Long? {
    val text = input.lowercase()
    if (!text.matches(Regex("(\\d+[smhdw])+"))) return null
    return DURATION_PART.findAll(text).sumOf { it.groupValues[1].toLong() * UNIT_SECONDS.getValue(it.groupValues[2]) }
}

/** Segundos en forma corta: 93784 → `1d 2h 3m 4s`. */
fun formatDuration(seconds: Long): String {
    var rest = maxOf(seconds, 0L)
    val parts = mutableListOf<String>()
    for ((unit, size) in listOf("d" to 86400L, "h" to 3600L, "m" to 60L, "s" to 1L)) {
        if (rest >= size) {
            parts += "${rest / size}$unit"
            rest %= size
        }
    }
    return parts.joinToString(" ").ifEmpty { "0s" }
}

/** Tiempo que queda hasta `expiresAt` (ms), o el texto de permanente si es 0. */
fun timeLeft(lang: LanguageManager, expiresAt: Long): String =
    if (expiresAt == 0L) lang.raw("moderation.permanent")
    else formatDuration((expiresAt - System.currentTimeMillis() + 999) / 1000)

/** Los argumentos desde `start` unidos como motivo, o el motivo por defecto. */
fun reasonFrom(lang: LanguageManager, args: List<String>, start: Int): String =
    args.drop(start).joinToString(" ").ifBlank { lang.raw("moderation.no-reason") }

/** Placeholders de una sanción: `<player>`, `<staff>`, `<reason>` y `<duration>` (tiempo restante). */
fun punishmentPlaceholders(lang: LanguageManager, player: String, staff: String, reason: String, expiresAt: Long): Array<TagResolver> =
    arrayOf(
        Placeholder.unparsed("player", player),
        Placeholder.unparsed("staff", staff),
        Placeholder.unparsed("reason", reason),
        Placeholder.unparsed("duration", timeLeft(lang, expiresAt))
    )

/**
 * Busca al jugador del argumento `index`, conectado o no (por nombre, entre los que ya han entrado).
 * Si falta el argumento, el jugador no existe o tiene el permiso `bypass` (estando conectado),
 * avisa al emisor y devuelve null.
 */
fun CommandContext.findTarget(index: Int, usage: String, bypass: String? = null): OfflinePlayer? {
    val name = getArgOrNull(index) ?: run {
        sendLang("moderation.usage", Placeholder.unparsed("usage", usage))
        return null
    }
    val target = Bukkit.getPlayerExact(name) ?: Bukkit.getOfflinePlayerIfCached(name) ?: run {
        sendLang("moderation.errors.player-not-found", Placeholder.unparsed("player", name))
        return null
    }
    if (bypass != null && target.player?.hasPermission(bypass) == true) {
        sendLang("moderation.errors.has-bypass", Placeholder.unparsed("player", target.name ?: name))
        return null
    }
    return target
}

/**
 * El tiempo obligatorio del argumento `index` en segundos (p. ej. `1d2h`). Si falta avisa con el
 * uso, si no se entiende o no es positivo avisa del tiempo inválido, y devuelve null.
 */
fun CommandContext.requireDuration(index: Int, usage: String): Long? {
    val time = getArgOrNull(index) ?: run {
        sendLang("moderation.usage", Placeholder.unparsed("usage", usage))
        return null
    }
    val seconds = parseDuration(time)
    if (seconds == null || seconds <= 0) {
        sendLang("moderation.errors.invalid-time", Placeholder.unparsed("input", time))
        return null
    }
    return seconds
}
