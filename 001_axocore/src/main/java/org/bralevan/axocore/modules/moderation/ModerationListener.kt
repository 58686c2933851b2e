/*
 * Enforces stored sanctions by asking ModerationService on each event. Bans block login with a
 * multi-line kick screen, and mutes cancel chat. A jail confines teleports, blocks building and
 * dropping, and pulls the player back on join and respawn. The jail position comes from the
 * player's jail record joined with the stored jail and its world. When any of these is missing the
 * position rules skip the player, while the isJailed checks still apply.
 */
package org.bralevan.axocore.modules.moderation

import io.papermc.paper.event.player.AsyncChatEvent
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.JoinConfiguration
import org.bralevan.axocore.core.config.LanguageManager
import org.bukkit.Location
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.event.player.AsyncPlayerPreLoginEvent
import org.bukkit.event.player.PlayerDropItemEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerRespawnEvent
import org.bukkit.event.player.PlayerTeleportEvent

/**
 * Hace cumplir las sanciones: los baneados no entran, los silenciados no hablan y los encarcelados
 * no salen de la cárcel.
 */
class ModerationListener(
    private val service: ModerationService,
    private val lang: LanguageManager
) : Listener {

    /** La ubicación de la cárcel del jugador, o null si no está encarcelado (o la cárcel ya no existe). */
    private fun jailLocation(player: Player): Location? =
        service.getJailInfo(player.uniqueId)?.let { service.getJail(it.jailName) }?.location()

    /**
     * Runs on the async pre-login thread at HIGHEST, after lower-priority handlers, so its
     * disallow comes late.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    fun onPreLogin(event: AsyncPlayerPreLoginEvent) {
        // isBanned levanta aquí mismo los bans vencidos
        val ban = service.isBanned(event.uniqueId).second ?: return
        // The kick screen is a list of lines, joined with newlines into the single disconnect
        // message.
        val lines = lang.componentList(
            "moderation.ban.kick-screen",
            *punishmentPlaceholders(lang, ban.targetName, ban.staffName, ban.reason, ban.expiresAt)
        )
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, Component.join(JoinConfiguration.newlines(), lines))
    }

    /**
     * Runs at LOWEST so the mute cancels chat before other handlers act. Already-cancelled
     * messages are skipped.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onChat(event: AsyncChatEvent) {
        val mute = service.isMuted(event.player.uniqueId).second ?: return
        event.isCancelled = true
        // An expiresAt of 0 picks the permanent message key, and anything else picks the temporary
        // one.
        val key = if (mute.expiresAt == 0L) "moderation.mute.blocked-chat" else "moderation.tempmute.blocked-chat"
        lang.send(event.player, key, *punishmentPlaceholders(lang, mute.targetName, mute.staffName, mute.reason, mute.expiresAt))
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onTeleport(event: PlayerTeleportEvent) {
        val jail = jailLocation(event.player) ?: return
        val to = event.to
        // Solo se permite moverse dentro de la cárcel: mismo mundo y a menos de 50 bloques
        if (to.world != jail.world || to.distanceSquared(jail) > 2500.0) {
            event.isCancelled = true
            lang.send(event.player, "moderation.jail.blocked-teleport")
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    fun onBlockBreak(event: BlockBreakEvent) {
        // These handlers check only isJailed, so they also apply when the jail location cannot be
        // resolved.
        if (!service.isJailed(event.player.uniqueId)) return
        event.isCancelled = true
        lang.send(event.player, "moderation.jail.blocked-action")
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    fun onBlockPlace(event: BlockPlaceEvent) {
        if (!service.isJailed(event.player.uniqueId)) return
        event.isCancelled = true
        lang.send(event.player, "moderation.jail.blocked-action")
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    fun onDrop(event: PlayerDropItemEvent) {
        // Drops are cancelled without a message.
        if (service.isJailed(event.player.uniqueId)) event.isCancelled = true
    }

    /**
     * At MONITOR a jailed player is sent to the jail. Otherwise the player goes to whatever
     * takePendingReturn gives, so the jail wins when both exist.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    fun onJoin(event: PlayerJoinEvent) {
        (jailLocation(event.player) ?: service.takePendingReturn(event.player.uniqueId))?.let { event.player.teleportAsync(it) }
    }

    /**
     * Replaces the respawn point with the jail, so a jailed player respawns inside it.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    fun onRespawn(event: PlayerRespawnEvent) {
        jailLocation(event.player)?.let { event.respawnLocation = it }
    }
}
