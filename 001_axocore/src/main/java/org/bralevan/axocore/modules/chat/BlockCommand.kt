/*
 * Handles /block and /unblock for a player sender. It resolves the named player from the server's
 * cached offline players, then asks the API block list whether the pair is already in the
 * requested state before changing it. One class serves both commands: the block flag picks the
 * name, permission, alias and language-key prefix.
 */
package org.bralevan.axocore.modules.chat

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.api.AxoCoreProvider
import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.Bukkit
import org.bukkit.permissions.PermissionDefault

/**
 * `/block <jugador>` y `/unblock <jugador>` a través del BlockManager de la API: el chat y los
 * mensajes privados de un jugador bloqueado no llegan a quien lo bloqueó.
 */
class BlockCommand(private val block: Boolean) : BaseCommand(
    name = if (block) "block" else "unblock",
    permission = if (block) "axocore.utility.block" else "axocore.utility.unblock",
    description = if (block) "Bloquea a un jugador" else "Desbloquea a un jugador",
    usage = if (block) "/block <jugador>" else "/unblock <jugador>",
    aliases = listOf(if (block) "ignore" else "unignore"),
    permissionDefault = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { player ->
            val targetName = context.getArgOrNull(0) ?: run {
                // Usage and the already/done replies use chat.<name> keys, so block and unblock
                // need separate message keys. The unknown and self replies always use chat.block
                // keys.
                context.sendLang("chat.$name.usage", Placeholder.unparsed("label", context.label))
                return@requirePlayer
            }
            val target = Bukkit.getOfflinePlayerIfCached(targetName) ?: run {
                context.sendLang("chat.block.unknown", Placeholder.unparsed("target", targetName))
                return@requirePlayer
            }
            val blocks = AxoCoreProvider.get().blocks()
            val tag = Placeholder.unparsed("target", target.name ?: targetName)
            when {
                // The self check applies only to /block; /unblock on oneself falls through to the
                // isBlocked test below.
                block && target.uniqueId == player.uniqueId -> context.sendLang("chat.block.self")
                // Comparing with the flag covers both cases: blocking someone already blocked, or
                // unblocking someone not blocked, just reports chat.<name>.already.
                blocks.isBlocked(player.uniqueId, target.uniqueId) == block -> context.sendLang("chat.$name.already", tag)
                else -> {
                    if (block) blocks.block(player.uniqueId, target.uniqueId) else blocks.unblock(player.uniqueId, target.uniqueId)
                    context.sendLang("chat.$name.done", tag)
                }
            }
        }
    }
}
