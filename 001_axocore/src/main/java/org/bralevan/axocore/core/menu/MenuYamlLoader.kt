package org.bralevan.axocore.core.menu

import org.bralevan.axocore.core.text.Text
import org.bukkit.Material
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.enchantments.Enchantment
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemFlag
import org.bukkit.inventory.ItemStack

/**
 * Construye ítems de menú a partir de una sección YAML:
 * `material`, `amount`, `display-name`, `lore`, `glow`, `custom-model-data`.
 * Los placeholders (con sus `%`) se sustituyen como texto antes de parsear.
 */
object MenuYamlLoader {

    fun createItemStack(section: ConfigurationSection, placeholders: Map<String, String> = emptyMap()): ItemStack {
        val material = Material.matchMaterial(apply(section.getString("material", "STONE")!!, placeholders)) ?: Material.STONE
        val stack = ItemStack(material, section.getInt("amount", 1).coerceAtLeast(1))
        val meta = stack.itemMeta ?: return stack

        section.getString("display-name")?.let { meta.displayName(Text.parse(apply(it, placeholders))) }
        val lore = section.getStringList("lore")
        if (lore.isNotEmpty()) {
            meta.lore(lore.map { Text.parse(apply(it, placeholders)) })
        }
        if (section.getBoolean("glow", false)) {
            meta.addEnchant(Enchantment.UNBREAKING, 1, true)
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS)
        }
        val modelData = section.getInt("custom-model-data", 0)
        if (modelData > 0) {
            meta.setCustomModelData(modelData)
        }
        stack.itemMeta = meta
        return stack
    }

    /**
     * Menú de confirmación de un YAML con `title`, `rows`, decoraciones `items.*` y los botones
     * `buttons.confirm` y `buttons.cancel`; cada botón cierra el menú y ejecuta su acción.
     */
    fun createConfirmMenu(
        cfg: ConfigurationSection,
        defaultTitle: String,
        placeholders: Map<String, String>,
        onConfirm: (Player) -> Unit,
        onCancel: (Player) -> Unit
    ): Menu = gui(Text.parse(apply(cfg.getString("title", defaultTitle)!!, placeholders)), cfg.getInt("rows", 3)) {
        // Decorations go first, so the buttons win on shared slots.
        cfg.getConfigurationSection("items")?.let { items ->
            for (key in items.getKeys(false)) {
                val sec = items.getConfigurationSection(key) ?: continue
                val item = createItemStack(sec, placeholders)
                slotsOf(sec).forEach { slot(it, item) }
            }
        }
        for ((path, action) in listOf("buttons.confirm" to onConfirm, "buttons.cancel" to onCancel)) {
            val sec = cfg.getConfigurationSection(path) ?: continue
            val item = createItemStack(sec, placeholders)
            slotsOf(sec).forEach {
                slot(it, item) { p, _ ->
                    p.closeInventory()
                    action(p)
                }
            }
        }
    }

    /** Acepta `slots` (lista o rangos) o un único `slot`. */
    private fun slotsOf(sec: ConfigurationSection): List<Int> =
        parseSlots(sec.getList("slots")).ifEmpty { if (sec.contains("slot")) listOf(sec.getInt("slot")) else emptyList() }

    private fun apply(text: String, placeholders: Map<String, String>): String {
        var result = text
        placeholders.forEach { (key, value) -> result = result.replace(key, value) }
        return result
    }
}
