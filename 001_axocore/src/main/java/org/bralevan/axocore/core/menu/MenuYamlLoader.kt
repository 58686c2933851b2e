package org.bralevan.axocore.core.menu

import org.bralevan.axocore.core.text.Text
import org.bukkit.Material
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.enchantments.Enchantment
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

    private fun apply(text: String, placeholders: Map<String, String>): String {
        var result = text
        placeholders.forEach { (key, value) -> result = result.replace(key, value) }
        return result
    }
}
