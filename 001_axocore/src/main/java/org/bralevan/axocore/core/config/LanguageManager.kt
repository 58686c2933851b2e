package org.bralevan.axocore.core.config

import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import org.bralevan.axocore.core.text.Text
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.Plugin

/**
 * Sistema multilenguaje: lee los mensajes de `lang/<idioma>.yml`, con el idioma que da
 * `language` en config.yml (es_ES por defecto). `<prefix>` en un mensaje se sustituye por el
 * prefijo del idioma.
 */
class LanguageManager(
    private val plugin: Plugin,
    private val configManager: ConfigManager
) {
    private lateinit var messages: FileConfiguration

    /** Carga (o recarga) el archivo del idioma configurado. */
    fun initialize() {
        val language = configManager.getMain().getString("language", "es_ES")!!
        messages = configManager.load("lang/$language.yml")
        Text.prefix = getPrefix() ?: ""
    }

    /** Texto crudo del mensaje; si la clave no existe devuelve la propia clave. */
    fun raw(key: String): String {
        if (messages.isList(key)) return messages.getStringList(key).joinToString("\n")
        return messages.getString(key) ?: key
    }

    fun getPrefix(): String? = messages.getString("prefix")

    fun send(target: Audience, key: String, vararg resolvers: TagResolver) {
        Text.send(target, raw(key), *resolvers)
    }

    /** Cada línea de un mensaje en forma de lista, ya parseada. */
    fun componentList(key: String, vararg resolvers: TagResolver): List<Component> {
        val lines = if (messages.isList(key)) messages.getStringList(key) else listOf(raw(key))
        return lines.map { Text.parse(it, *resolvers) }
    }

    /** Nombre visible del ítem: su nombre personalizado o el del material ("DIAMOND_SWORD" → "Diamond Sword"). */
    fun getItemName(item: ItemStack): String {
        val meta = item.itemMeta
        if (meta != null && meta.hasDisplayName()) return Text.toPlain(meta.displayName())
        return item.type.name.lowercase().split('_').joinToString(" ") { it.replaceFirstChar(Char::uppercase) }
    }
}
