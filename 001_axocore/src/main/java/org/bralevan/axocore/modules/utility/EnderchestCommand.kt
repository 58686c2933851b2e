/*
 * Opens an ender chest for the sender: their own, or, with the others permission, a named online
 * player's. With a config manager it builds a menu from menus/invsee/enderchest.yml, places the
 * info and filler items, then copies the chest into menu slots from 9 onward. It also registers a
 * write-back that runs when the menu closes. Without a config manager it opens the live ender
 * chest directly.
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
import org.bukkit.entity.Player

class EnderchestCommand(
    private val configManager: ConfigManager? = null
) : BaseCommand(
    name = "enderchest",
    permission = "axocore.utility.enderchest",
    aliases = listOf("ec"),
    description = "Abre tu cofre de ender o el de otro jugador"
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val targetName = context.getArgOrNull(0)
            // A name given without the others permission is ignored, and the sender's own chest
            // opens. With the permission, a name that matches no online player yields null.
            val target: Player? = if (targetName != null && player.hasPermission("axocore.utility.enderchest.others")) {
                Bukkit.getPlayer(targetName)
            } else {
                player
            }

            if (target == null) {
                context.send("<red>El jugador no está en línea.</red>")
                return@requirePlayer
            }

            if (configManager != null) {
                openEnderchestGui(player, target, configManager)
            } else {
                // Vanilla fallback
                player.openInventory(target.enderChest)
            }
        }
    }

    private fun openEnderchestGui(player: Player, target: Player, configManager: ConfigManager) {
        val cfg = configManager.get("menus/invsee/enderchest.yml")
        val title = Text.parse(cfg.getString("title", "<#818CF8><bold>Cofre de Ender</bold></#818CF8> » <white>%target%</white>")!!
            .replace("%target%", target.name))
        // The row count is clamped to 1..6, so the menu holds 9 to 54 slots; the default of 5 rows
        // gives 45.
        val rows = cfg.getInt("rows", 5).coerceIn(1, 6)

        val menu = Menu(title, rows * 9)
        // Clicks are left uncancelled so items can be moved in and out; those edits are what the
        // write-back on close carries over.
        menu.cancelClicks = false

        val placeholders = mapOf("%target%" to target.name)

        // Info and filler items
        val infoSec = cfg.getConfigurationSection("items.info")
        if (infoSec != null) {
            val item = MenuYamlLoader.createItemStack(infoSec, placeholders)
            // If no slots are listed, the info item goes to slot 4.
            val slots = parseSlots(infoSec.getList("slots")).ifEmpty { listOf(4) }
            for (slot in slots) {
                if (slot in 0 until menu.size) menu.setItem(slot, item)
            }
        }

        // Filler is placed after the info item, so a slot listed for both ends up showing the
        // filler.
        val fillSec = cfg.getConfigurationSection("items.filler")
        if (fillSec != null) {
            val item = MenuYamlLoader.createItemStack(fillSec, placeholders)
            val slots = parseSlots(fillSec.getList("slots"))
            for (slot in slots) {
                if (slot in 0 until menu.size) menu.setItem(slot, item)
            }
        }

        // Copy target's enderchest contents starting at slot 9
        val targetEnder = target.enderChest
        for (i in 0 until targetEnder.size) {
            // Empty chest slots are skipped, so any filler already placed in that slot stays
            // visible.
            val item = targetEnder.getItem(i) ?: continue
            val slot = 9 + i
            if (slot < menu.size) {
                menu.setItem(slot, item)
            }
        }
        // Al cerrar, lo que cambió en el menú pasa al cofre de ender del objetivo.
        menu.writeBackOnClose(targetEnder, (0 until targetEnder.size).associateBy { 9 + it })

        menu.open(player)
    }
}
