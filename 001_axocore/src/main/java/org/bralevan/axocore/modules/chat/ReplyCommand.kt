/*
 * Parses /reply for a player sender. The whole argument list is the message, and the target is
 * whoever MessageService last recorded as this player's partner.
 */
package org.bralevan.axocore.modules.chat

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.command.BaseCommand
import org.bralevan.axocore.core.command.CommandContext
import org.bukkit.permissions.PermissionDefault

class ReplyCommand(private val service: MessageService) : BaseCommand(
    name = "reply",
    permission = "axocore.utility.reply",
    description = "Responde al último mensaje privado",
    usage = "/reply <mensaje>",
    aliases = listOf("r"),
    permissionDefault = PermissionDefault.TRUE
) {
    override fun execute(context: CommandContext) {
        context.requirePlayer { sender ->
            if (context.args.isEmpty()) {
                context.sendLang("chat.reply.usage", Placeholder.unparsed("label", context.label))
                return@requirePlayer
            }
            // Null both when nobody has exchanged a message with this player yet and when the last
            // partner is now offline; both cases get chat.reply.none.
            val target = service.getReplyTarget(sender) ?: run {
                context.sendLang("chat.reply.none")
                return@requirePlayer
            }
            service.send(sender, target, context.args.joinToString(" "))
        }
    }
}
