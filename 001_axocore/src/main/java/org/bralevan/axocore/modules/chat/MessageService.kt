/*
 * Delivers one private message after a fixed sequence of checks and records both players as each
 * other's reply partner. The reply map is written only on successful delivery, so refused messages
 * leave /reply pointing where it was.
 */
package org.bralevan.axocore.modules.chat

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.config.LanguageManager
import org.bralevan.axocore.modules.user.UserService
import org.bukkit.Bukkit
import org.bukkit.entity.Player

/**
 * Mensajes privados: los entrega si el destinatario los admite, se los muestra a los espías
 * (`socialSpyEnabled`) y recuerda con quién habló cada jugador por última vez para `/reply`.
 */
class MessageService(
    private val userService: UserService,
    private val languageManager: LanguageManager
) {
    /**
     * Maps a player's UUID to the last partner's UUID. An entry outlives logout; getReplyTarget
     * returns null while that partner is offline.
     */
    private val lastPartner = ConcurrentHashMap<UUID, UUID>()

    /** Jugador en línea al que responde `/reply`, o null. */
    fun getReplyTarget(player: Player): Player? = lastPartner[player.uniqueId]?.let { Bukkit.getPlayer(it) }

    fun send(sender: Player, target: Player, message: String) {
        val tags = arrayOf(
            Placeholder.unparsed("sender", sender.name),
            Placeholder.unparsed("target", target.name),
            Placeholder.unparsed("message", message)
        )
        // Checks run in the order self, pmEnabled, ignoredUsers, and the first one that fails
        // sends its own key and stops. A target who has messages off and also blocks the sender
        // therefore yields chat.msg.disabled.
        if (target.uniqueId == sender.uniqueId) {
            languageManager.send(sender, "chat.msg.self")
            return
        }
        val profile = userService.getProfile(target)
        if (!profile.pmEnabled) {
            languageManager.send(sender, "chat.msg.disabled", *tags)
            return
        }
        if (sender.uniqueId in profile.ignoredUsers) {
            languageManager.send(sender, "chat.msg.blocked", *tags)
            return
        }
        languageManager.send(sender, "chat.msg.sent", *tags)
        languageManager.send(target, "chat.msg.received", *tags)
        for (spy in Bukkit.getOnlinePlayers()) {
            // Sender and target are skipped so a spying participant does not see the message
            // twice.
            if (spy == sender || spy == target) continue
            if (userService.getProfile(spy.uniqueId)?.socialSpyEnabled == true) {
                languageManager.send(spy, "chat.msg.spy", *tags)
            }
        }
        lastPartner[sender.uniqueId] = target.uniqueId
        lastPartner[target.uniqueId] = sender.uniqueId
    }
}
