/*
 * Lets a player inspect an online target's inventory. execute checks the argument and the target
 * first. It then either builds a menu from menus/invsee/inventory.yml or, with no ConfigManager,
 * opens the target's inventory directly. openInvseeGui fills placeholders from the target's live
 * stats and places the configured decorations. It then copies the armor, offhand, main inventory
 * and hotbar into fixed menu slots, and registers a slot map so that changes go back to the target
 * when the menu closes.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bralevan.axocore.core.config.ConfigManager
import org.bralevan.axocore.core.menu.Menu
import org.bralevan.axocore.core.menu.MenuYamlLoader
import org.bralevan.axocore.core.menu.parseSlots
import org.bralevan.axocore.core.text.Text
import org.bukkit.Bukkit
import org.bukkit.attribute.Attribute
import org.bukkit.entity.Player

/**
 * /invsee <jugador> — Inspecciona el inventario de otro jugador.
 */
class InvseeCommand(
    private val configManager: ConfigManager? = null
) : BaseCommand(
    name        = "invsee",
    permission  = "axocore.utility.invsee",
    description = "Inspecciona el inventario de otro jugador"
) {
    override fun execute(context: CommandContext) = context.requirePlayer { player ->
        val targetName = context.getArgOrNull(0)
        if (targetName == null) {
            context.send("<red>Uso: /invsee <jugador></red>")
            return@requirePlayer
        }

        val target = Bukkit.getPlayer(targetName)
        // Bukkit.getPlayer matches online players, and isOnline is checked again before any
        // inventory is touched.
        if (target == null || !target.isOnline) {
            context.send("<red>El jugador no está en línea.</red>")
            return@requirePlayer
        }

        // Without a ConfigManager there is no menu layout to read, so the target's own inventory
        // view is opened instead.
        if (configManager != null) {
            openInvseeGui(player, target, configManager)
        } else {
            // Apertura nativa de fallback
            player.openInventory(target.inventory)
        }
    }

    private fun openInvseeGui(staff: Player, target: Player, configManager: ConfigManager) {
        val cfg = configManager.get("menus/invsee/inventory.yml")
        // A missing title key falls back to the built-in default. Only %target% is replaced in the
        // title; the larger placeholder map below is used for items.
        val rawTitle = cfg.getString("title", "<#5EEAD4><bold>Inspección:</bold></#5EEAD4> <white>%target%</white>")!!
        val parsedTitle = Text.parse(rawTitle.replace("%target%", target.name))
        
        // The row count is clamped to 1–6, so 8 becomes 6 and 0 becomes 1, and the menu gets rows
        // × 9 slots.
        val rows = cfg.getInt("rows", 6).coerceIn(1, 6)
        val menu = Menu(parsedTitle, rows * 9).apply {
            // Clicks are left uncancelled so items can be moved in this menu; those moves are what
            // the write-back on close carries over.
            cancelClicks = false
        }

        // Values are read once, when the menu opens. Health figures use one decimal (for example
        // 17.5), and max health falls back to 20.0.
        val placeholders = mapOf(
            "%target%" to target.name,
            "%target-name%" to target.name,
            "%target-displayname%" to target.name,
            "%target-online%" to "En Línea",
            "%target-gamemode%" to target.gameMode.name,
            "%target-health%" to String.format("%.1f", target.health),
            "%target-max-health%" to String.format("%.1f", (target.getAttribute(Attribute.MAX_HEALTH)?.value ?: 20.0)),
            "%target-food%" to target.foodLevel.toString(),
            "%target-saturation%" to String.format("%.1f", target.saturation),
            "%target-level%" to target.level.toString(),
            "%target-ping%" to target.ping.toString(),
            "%target-world%" to target.world.name,
            "%target-x%" to target.location.blockX.toString(),
            "%target-y%" to target.location.blockY.toString(),
            "%target-z%" to target.location.blockZ.toString(),
            "%target-allow-flight%" to target.allowFlight.toString(),
            "%target-god%" to "No"
        )

        // Items base
        cfg.getConfigurationSection("items.separator")?.let { sec ->
            val item = MenuYamlLoader.createItemStack(sec, placeholders)
            // Configured slots are checked against the menu size, so entries outside the menu are
            // skipped.
            parseSlots(sec.getList("slots")).forEach { slot ->
                if (slot in 0 until menu.size) menu.setItem(slot, item)
            }
        }

        cfg.getConfigurationSection("items.filler")?.let { sec ->
            val item = MenuYamlLoader.createItemStack(sec, placeholders)
            parseSlots(sec.getList("slots")).forEach { slot ->
                if (slot in 0 until menu.size) menu.setItem(slot, item)
            }
        }

        cfg.getConfigurationSection("items.player-hud")?.let { sec ->
            val item = MenuYamlLoader.createItemStack(sec, placeholders)
            // An empty or missing slot list puts the HUD item at slot 5, between armor slots 1–4
            // and the offhand at 7.
            val slots = parseSlots(sec.getList("slots")).ifEmpty { listOf(5) }
            slots.forEach { slot ->
                if (slot in 0 until menu.size) menu.setItem(slot, item)
            }
        }

        // Armadura e items
        // Mapear Helm
        val helmet = target.inventory.helmet
        // Top-row layout: helmet 1, chestplate 2, leggings 3, boots 4, offhand 7. An empty slot
        // shows the matching empty-* config item instead, and nothing is placed there if that
        // section is absent.
        if (helmet != null && !helmet.type.isAir) {
            menu.setItem(1, helmet)
        } else {
            val sec = cfg.getConfigurationSection("items.empty-helmet")
            if (sec != null) menu.setItem(1, MenuYamlLoader.createItemStack(sec, placeholders))
        }

        // Mapear Chestplate
        val chestplate = target.inventory.chestplate
        if (chestplate != null && !chestplate.type.isAir) {
            menu.setItem(2, chestplate)
        } else {
            val sec = cfg.getConfigurationSection("items.empty-chestplate")
            if (sec != null) menu.setItem(2, MenuYamlLoader.createItemStack(sec, placeholders))
        }

        // Mapear Leggings
        val leggings = target.inventory.leggings
        if (leggings != null && !leggings.type.isAir) {
            menu.setItem(3, leggings)
        } else {
            val sec = cfg.getConfigurationSection("items.empty-leggings")
            if (sec != null) menu.setItem(3, MenuYamlLoader.createItemStack(sec, placeholders))
        }

        // Mapear Boots
        val boots = target.inventory.boots
        if (boots != null && !boots.type.isAir) {
            menu.setItem(4, boots)
        } else {
            val sec = cfg.getConfigurationSection("items.empty-boots")
            if (sec != null) menu.setItem(4, MenuYamlLoader.createItemStack(sec, placeholders))
        }

        // Mapear Offhand
        val offhand = target.inventory.itemInOffHand
        if (!offhand.type.isAir) {
            menu.setItem(7, offhand)
        } else {
            val sec = cfg.getConfigurationSection("items.empty-offhand")
            if (sec != null) menu.setItem(7, MenuYamlLoader.createItemStack(sec, placeholders))
        }

        // Mapear inventario interno del jugador fila por fila
        // Inventario principal (slots 9..35 en target -> slots 18..44 del menú)
        for (slot in 9 until 36) {
            val item = target.inventory.getItem(slot)
            if (item != null) {
                // Main inventory slots 9–35 fill menu slots 18–44; for example, target slot 20
                // goes to 18 + 11 = 29. Menu row 9–17 gets no player items.
                val menuSlot = 18 + (slot - 9)
                menu.setItem(menuSlot, item)
            }
        }

        // Fila inferior (Hotbar: slots 0..8 en target -> slots 45..53 del menú)
        for (slot in 0 until 9) {
            val item = target.inventory.getItem(slot)
            if (item != null) {
                // Hotbar slot n goes to menu slot 45 + n, so slot 0 lands on 45 and slot 8 on 53.
                menu.setItem(45 + slot, item)
            }
        }

        // Al cerrar, lo que cambió en el menú pasa al inventario del objetivo
        // (36..39 botas a casco y 40 la mano secundaria).
        menu.writeBackOnClose(target.inventory, mapOf(1 to 39, 2 to 38, 3 to 37, 4 to 36, 7 to 40) +
            (9 until 36).associateBy { 18 + (it - 9) } + (0 until 9).associateBy { 45 + it })

        // The write-back map runs from menu slot to target slot, the reverse of the copy loops:
        // menu 29 goes back to target 20, and menu 1 goes to 39. The menu opens only after all
        // slots and the map are set.
        menu.open(staff)
    }
}
