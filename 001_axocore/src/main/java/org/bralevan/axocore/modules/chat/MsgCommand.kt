/*
 * Parses /msg for a player sender. It needs a target and at least one word, and resolves the
 * target among online players only. The rest goes to MessageService.send, which applies every
 * delivery check.
 */
package org.bralevan.axocore.modules.chat

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.Bukkit
import org.bukkit.permissions.PermissionDefault

class MsgCommand(private val service: MessageService) : BaseCommand(
    name = "msg",
    permission = "axocore.utility.msg",
    description = "Envía un mensaje privado",
    usage = "/msg <jugador> <mensaje>",
    aliases = listOf("pm", "tell", "whisper"),
    permissionDefault = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { sender ->
            if (context.args.size < 2) {
                context.sendLang("chat.msg.usage", Placeholder.unparsed("label", context.label))
                return@requirePlayer
            }
            val target = Bukkit.getPlayer(context.args[0]) ?: run {
                context.sendLang("command.player-not-found", Placeholder.unparsed("target", context.args[0]))
                return@requirePlayer
            }
            // Words after the name are joined with single spaces: /msg Steve see you later sends
            // "see you later".
            service.send(sender, target, context.args.drop(1).joinToString(" "))
        }
    }
}
