package org.bralevan.axocore.core.menu

import net.kyori.adventure.text.Component
import org.bralevan.axocore.core.text.asComponent

/**
 * Punto de entrada del DSL.
 *
 * ```kotlin
 * val m = gui("&6Menu Global", rows = 3) {
 *     slot(13, ItemBuilder(Material.DIAMOND_SWORD)
 *         .name("&bDIAMOND SWORD")
 *         .lore("", "&7VENTA : &aG 25")
 *         .build()) { player, _ -> player.sendMessage("&aSeleccionado: &7Diamond Sword") }
 * }
 * m.open(player)
 * ```
 */
fun gui(title: String, rows: Int = 3, builder: MenuBuilder.() -> Unit): Menu =
    MenuBuilder(title.asComponent(), rows).apply(builder).build()

/**
 * The title Component is used as given, without text conversion.
 */
fun gui(title: Component, rows: Int = 3, builder: MenuBuilder.() -> Unit): Menu =
    MenuBuilder(title, rows).apply(builder).build()

/**
 * Utilidad: parsea listas de slots en formato YAML a una lista plana de enteros.
 *
 * Soporta:
 *  - numeros
 *  - `numero` como texto
 *  - `inicio-fin`        -> rango inclusivo
 */
fun parseSlots(rawList: List<*>?): List<Int> {
    if (rawList == null) return emptyList()
    val result = mutableListOf<Int>()
    for (entry in rawList) {
        when (entry) {
            is Number -> result.add(entry.toInt())
            is String -> {
                val str = entry.trim()
                // "10-12" yields 10, 11 and 12. A reversed range such as "12-10" yields nothing.
                // "-5" yields nothing because the first part is empty. "3-5-7" uses only 3..5.
                if (str.contains("-")) {
                    val parts = str.split("-")
                    val start = parts[0].trim().toIntOrNull()
                    val end = parts.getOrNull(1)?.trim()?.toIntOrNull()
                    if (start != null && end != null && start <= end) {
                        for (i in start..end) result.add(i)
                    }
                } else {
                    str.toIntOrNull()?.let { result.add(it) }
                }
            }
            else -> continue
        }
    }
    return result
}
