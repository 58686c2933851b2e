package org.bralevan.axocore.core.text

import java.time.Duration
import java.util.regex.Pattern
import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import net.kyori.adventure.title.Title
import org.bukkit.entity.Player

/**
 * Sistema de texto de AxoCore.
 * Soporta:
 * - MiniMessage (Adventure API)
 * - Legacy &colors & hex (&#RRGGBB)
 * - Conversión legacy → MiniMessage internamente
 * - Utilidades: parse, send, actionbar, title
 */
object Text {

	private val miniMessage = MiniMessage.miniMessage()
	private val plainSerializer = PlainTextComponentSerializer.plainText()
	private val legacySerializer = LegacyComponentSerializer.legacySection()

	/** Prefijo del idioma activo; `<prefix>` en cualquier mensaje lo muestra. Lo fija LanguageManager. */
	var prefix: String = ""

	// Patterns para conversión de colores Legacy -> MiniMessage
	// Hex: &#RRGGBB o §#RRGGBB
	private val hexAmpPattern = Pattern.compile("&#([0-9a-fA-F]{6})")
	private val hexSecPattern = Pattern.compile("§#([0-9a-fA-F]{6})")
	// Hex (Spigot style): &x&r&r&g&g&b&b
	private val hexSpigotPattern = Pattern.compile("[&§]x([&§][0-9a-fA-F]){6}")
	// Códigos estándar & o § (0-9, a-f, k-o, r)
	private val legacyPattern = Pattern.compile("[&§]([0-9a-fk-orA-FK-OR])")

	/**
	 * Parsea el texto (Legacy o MiniMessage/String) a un Component.
	 * Admite placeholders opcionales via TagResolver.
	 */
	fun parse(input: String?, vararg resolvers: TagResolver): Component {
		// Null and empty input give an empty component without reaching MiniMessage.
		if (input.isNullOrEmpty()) return Component.empty()

		// Convertir legacy a MiniMessage formats internamente para que funcione todo mixto
		val normalized = convertLegacyToMiniMessage(input)

		// All resolvers are merged into one, so any placeholder can come from any of them. The
		// language prefix comes first and a later resolver of the same name replaces it, so a
		// caller's own <prefix> wins.
		return miniMessage.deserialize(normalized, TagResolver.resolver(Placeholder.parsed("prefix", prefix), *resolvers))
	}

	/** Parsea lista de strings a lista de componentes */
	fun parseList(lines: List<String>?, vararg resolvers: TagResolver): List<Component> {
		if (lines == null) return emptyList()
		return lines.map { parse(it, *resolvers) }
	}

	/** Serializa el componente a texto plano (sin etiquetas) */
	fun toPlain(component: Component?): String =
		if (component == null) "" else plainSerializer.serialize(component)

	/** Serializa a legacy (§) */
	fun toLegacy(component: Component?): String =
		if (component == null) "" else legacySerializer.serialize(component)

	/** Envía un mensaje parseado a cualquier audiencia (player, consola, commandsender) */
	fun send(audience: Audience?, message: String?, vararg resolvers: TagResolver) {
		// Unlike parse, an empty message sends nothing at all instead of an empty line.
		if (audience == null || message.isNullOrEmpty()) return
		audience.sendMessage(parse(message, *resolvers))
	}

	/** Envía actionbar a player */
	fun sendActionBar(player: Player?, message: String?, vararg resolvers: TagResolver) {
		if (player == null || message.isNullOrEmpty()) return
		player.sendActionBar(parse(message, *resolvers))
	}

	/** Envía title/subtitle a player */
	fun sendTitle(
		player: Player?,
		title: String?,
		subtitle: String?,
		fadeInTicks: Int = 10,
		stayTicks: Int = 40,
		fadeOutTicks: Int = 10
	) {
		if (player == null) return

		// Title and subtitle are parsed without resolvers. An empty one is shown as blank, but the
		// title is still displayed.
		val titleComp = if (title.isNullOrEmpty()) Component.empty() else parse(title)
		val subtitleComp = if (subtitle.isNullOrEmpty()) Component.empty() else parse(subtitle)

		// Convertir ticks a Duration (1 tick = 50ms)
		val times = Title.Times.times(
			Duration.ofMillis(fadeInTicks * 50L),
			Duration.ofMillis(stayTicks * 50L),
			Duration.ofMillis(fadeOutTicks * 50L)
		)

		// With the defaults, the title fades in over 500 ms, stays 2000 ms and fades out over 500
		// ms.
		player.showTitle(Title.title(titleComp, subtitleComp, times))
	}

	// -----------------------------------------------------------
	// Conversión legacy
	// -----------------------------------------------------------

	fun convertLegacyToMiniMessage(raw: String): String {
		// 1. Manejo de Hex
		var text = raw

		// Spigot style: &x... -> <#RRGGBB>
		var matcher = hexSpigotPattern.matcher(text)
		// The Spigot hex form must be converted before the single-code pass. Otherwise each &f
		// inside &x&f&f... would become <white> and the colour would be lost.
		val buffer = StringBuilder()
		while (matcher.find()) {
			var match = matcher.group()
			// Limpiar &x y símbolos intermedios
			match = match.replace("&", "").replace("§", "").substring(1) // Quita la x
			// The replacement holds only hex digits and "<#>", so appendReplacement finds no $ or
			// \ to interpret.
			matcher.appendReplacement(buffer, "<#$match>")
		}
		matcher.appendTail(buffer)
		text = buffer.toString()

		// Hex clásico &# o §#
		text = hexAmpPattern.matcher(text).replaceAll("<#$1>")
		text = hexSecPattern.matcher(text).replaceAll("<#$1>")

		// 2. Colores clásicos
		matcher = legacyPattern.matcher(text)

		val colorBuffer = StringBuilder()
		while (matcher.find()) {
			// Lowercasing lets &A and &a map to the same tag.
			val code = matcher.group(1).lowercase()
			val replacement = when (code[0]) {
				'0' -> "<black>"
				'1' -> "<dark_blue>"
				'2' -> "<dark_green>"
				'3' -> "<dark_aqua>"
				'4' -> "<dark_red>"
				'5' -> "<dark_purple>"
				'6' -> "<gold>"
				'7' -> "<gray>"
				'8' -> "<dark_gray>"
				'9' -> "<blue>"
				'a' -> "<green>"
				'b' -> "<aqua>"
				'c' -> "<red>"
				'd' -> "<light_purple>"
				'e' -> "<yellow>"
				'f' -> "<white>"
				'k' -> "<obfuscated>"
				'l' -> "<bold>"
				'm' -> "<strikethrough>"
				'n' -> "<underlined>"
				'o' -> "<italic>"
				'r' -> "<reset>"
				else -> ""
			}
			// None of these tag strings contain $ or \, so appendReplacement inserts them
			// literally.
			matcher.appendReplacement(colorBuffer, replacement)
		}
		matcher.appendTail(colorBuffer)
		return colorBuffer.toString()
	}
}
