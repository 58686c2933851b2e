/*
 * Handles /vanish and its alias v. With a player name it toggles that online player's vanish state
 * through VanishService and reports the result; without one it toggles the sender. Tab completion
 * offers online player names for the first argument.
 */
package org.bralevan.axocore.modules.vanish

import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.permissions.PermissionDefault

class VanishCommand(
    private val service: VanishService,
) : BaseCommand(
    name = "vanish",
    permission = "axocore.admin.vanish",
    aliases = listOf("v"),
    description = "Alterna el modo invisible/sigilo para el personal",
    usage = "/vanish [jugador]",
    defaultPermission = PermissionDefault.OP,
) {
    override fun execute(context: CommandContext) {
        val targetName = context.getArgOrNull(0)
        
        if (targetName != null) {
            // Bukkit's name lookup also accepts a partial name, so the argument may resolve to a
            // player whose name only begins with it.
            val target = Bukkit.getPlayer(targetName)
            if (target == null || !target.isOnline) {
                context.send("<red>El jugador no está en línea.</red>")
                return
            }
            service.toggleVanish(target)
            // The state is read after toggling, so the reply shows the new state.
            val state = if (service.isVanished(target)) "<green>activado</green>" else "<red>desactivado</red>"
            context.send("<yellow>Modo vanish $state para <gold>${target.name}</gold>.</yellow>")
        } else {
            context.requirePlayer { player ->
                service.toggleVanish(player)
            }
        }
    }

    override fun tabComplete(context: CommandContext): List<String> {
        if (context.args.size == 1) {
            // Matching ignores case, so typing "st" offers "Steve".
            return Bukkit.getOnlinePlayers()
                .map(Player::getName)
                .filter { it.startsWith(context.args[0], ignoreCase = true) }
        }
        return emptyList()
    }
}
