/*
 * Handles each non-cancelled chat message in three stages. First it drops viewers who turned chat
 * off or ignore the sender. Then it builds one formatted line from the sender's group format and
 * nickname. Finally it notifies mentioned players among the remaining viewers. Chat runs
 * asynchronously, so per-player effects are handed to the scheduler.
 */
package org.bralevan.axocore.modules.chat

import io.papermc.paper.event.player.AsyncChatEvent
import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import org.bralevan.axocore.core.config.ConfigManager
import org.bralevan.axocore.core.config.LanguageManager
import org.bralevan.axocore.core.hooks.HookManager
import org.bralevan.axocore.core.scheduler.Scheduler
import org.bralevan.axocore.core.text.Text
import org.bralevan.axocore.core.text.asComponent
import org.bralevan.axocore.modules.user.UserService
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener

/**
 * Da formato al chat según `modulos/chat.yml` (`formats.<grupo>` o `formats.default`), lo oculta a
 * quien tiene el chat desactivado o bloqueó al emisor y avisa a los jugadores mencionados.
 */
class ChatListener(
    private val configManager: ConfigManager,
    private val userService: UserService,
    private val hookManager: HookManager,
    private val scheduler: Scheduler,
    private val languageManager: LanguageManager
) : Listener {

    @EventHandler(ignoreCancelled = true)
    fun onChat(event: AsyncChatEvent) {
        val sender = event.player
        // Non-player audiences such as the console, and players whose profile lookup returns null,
        // are kept.
        event.viewers().removeIf { viewer ->
            val profile = (viewer as? Player)?.let { userService.getProfile(it.uniqueId) } ?: return@removeIf false
            !profile.chatEnabled || sender.uniqueId in profile.ignoredUsers
        }

        val config = configManager.get("modulos/chat.yml")
        val group = hookManager.getPrimaryGroup(sender) ?: "default"
        // Lookup order is formats.<group>, then formats.default, then the built-in fallback; a
        // sender with no primary group goes straight to the default key.
        val format = config.getString("formats.$group") ?: config.getString("formats.default", "<displayname>: <message>")!!
        val nickname = userService.getProfile(sender.uniqueId)?.nickname
        // External placeholders are expanded in the raw format before parsing. The message goes in
        // as a component tag, so text the player typed is not parsed as markup.
        val line = Text.parse(
            hookManager.setPlaceholders(sender, format),
            Placeholder.unparsed("group", group),
            Placeholder.unparsed("player", sender.name),
            Placeholder.component("displayname", nickname?.asComponent() ?: sender.displayName()),
            Placeholder.component("message", event.message())
        )
        // Every viewer gets the same prebuilt line; the renderer ignores source, display name and
        // viewer.
        event.renderer { _, _, _, _ -> line }

        notifyMentions(sender, Text.toPlain(event.message()), event.viewers())
    }

    /** Avisa, en el hilo de cada jugador, a quien se nombra en el mensaje y tiene las menciones activas. */
    private fun notifyMentions(sender: Player, text: String, viewers: Set<Audience>) {
        if (!sender.hasPermission("axocore.chat.mention")) return
        // Example: "hi Steve, look!" gives the words {hi, steve, look, ""}. A player named Steve
        // is matched regardless of case, but a partial name is not.
        val words = text.lowercase().split(Regex("\\W+")).toSet()
        for (target in viewers.filterIsInstance<Player>()) {
            if (target == sender || target.name.lowercase() !in words) continue
            if (userService.getProfile(target.uniqueId)?.mentionsEnabled != true) continue
            scheduler.runAt(target) {
                languageManager.send(target, "chat.mention", Placeholder.unparsed("player", sender.name))
                target.playSound(target.location, "entity.experience_orb.pickup", 1f, 1f)
            }
        }
    }
}
