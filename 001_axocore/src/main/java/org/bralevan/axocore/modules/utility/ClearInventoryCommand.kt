/*
 * Empties the inventory of the sender or of a named online player. execute picks the target and
 * checks permissions. It then either calls clear at once or opens a confirmation menu whose
 * confirm action calls the same clear. Console senders and players holding the bypass node skip
 * the menu; everyone else must click confirm.
 */
package org.bralevan.axocore.modules.utility

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bralevan.axocore.core.config.ConfigManager
import org.bralevan.axocore.core.menu.MenuYamlLoader
import org.bralevan.axocore.core.text.sendMsg
import org.bukkit.Bukkit
import org.bukkit.entity.Player

/**
 * /clearinventory [jugador] — Vacía tu inventario o el de otro jugador.
 * Pide confirmación con el menú `menus/utility/confirm-clear.yml`, salvo a la consola y a quien
 * tiene `axocore.bypass.clearconfirm`.
 */
class ClearInventoryCommand(
    private val configManager: ConfigManager
) : BaseCommand(
    name        = "clearinventory",
    permission  = "axocore.utility.clearinventory",
    description = "Vacía tu inventario o el de otro jugador",
    usage       = "/clearinventory [jugador]",
    aliases     = listOf("ci", "clear", "clearinv")
) {
    override fun execute(context: CommandContext) {
        val targetName = context.getArgOrNull(0)
        // With no argument the target is the sender, so a console sender without an argument only
        // gets the usage line and nothing is cleared.
        val target: Player = if (targetName == null) {
            context.player ?: run {
                context.send("<red>Uso: /clearinventory <jugador></red>")
                return
            }
        } else {
            // This check runs whenever a name is given, so even naming yourself needs the others
            // node.
            if (!context.sender.hasPermission("axocore.utility.clearinventory.others")) {
                context.send("<red>No tienes permiso para vaciar el inventario de otros jugadores.</red>")
                return
            }
            // Bukkit.getPlayer also matches a unique name prefix among online players, so a
            // partial name can select a target; offline players are rejected.
            Bukkit.getPlayer(targetName) ?: run {
                context.send("<red>El jugador no está en línea.</red>")
                return
            }
        }

        val player = context.player
        // The menu goes to the sender, not the target, so a bypass holder or the console clears
        // another player's inventory with no prompt at all.
        if (player == null || player.hasPermission("axocore.bypass.clearconfirm")) {
            clear(context, target)
            return
        }
        openConfirm(context, player, target)
    }

    /**
     * The target always gets the notice; the sender gets a second line only when clearing someone
     * else, so a self-clear prints one message.
     */
    private fun clear(context: CommandContext, target: Player) {
        target.inventory.clear()
        context.sendTo(target, "<#86EFAC>Tu inventario ha sido vaciado.</#86EFAC>")
        if (target != context.player) {
            context.send("<#86EFAC>Has vaciado el inventario de <yellow>${target.name}</yellow>.</#86EFAC>")
        }
    }

    /**
     * The layout comes from the YAML file and %player% and %target% are replaced in it; clear runs
     * later, only on confirm, with the context captured here.
     */
    private fun openConfirm(context: CommandContext, player: Player, target: Player) {
        MenuYamlLoader.createConfirmMenu(
            configManager.get("menus/utility/confirm-clear.yml"),
            "<#EF4444><bold>¿Limpiar inventario?</bold></#EF4444>",
            mapOf("%player%" to player.name, "%target%" to target.name),
            onConfirm = { clear(context, target) },
            onCancel = { it.sendMsg("<#F87171>Limpieza de inventario cancelada.</#F87171>") }
        ).open(player)
    }
}
